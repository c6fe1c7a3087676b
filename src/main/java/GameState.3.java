/*
 * Holds the shared static state for the menu and screen code and runs the per-state stages that
 * the rest of the game calls. A menu list lives in itemCodes, with cursorPos, scrollOffset and
 * bannerX. handleNavigation moves the cursor over that list, markRemoved and replaceItem edit it,
 * and drawListItems paints it. Sound requests go through playSound, which checks the two enable
 * flags and an optional queued sound id. Screen actions wait in actionType until updateFade's
 * countdown ends. The loading, level and result screens each take a stage number: 0 sets up, 1
 * reads keys and updates, 2 paints, 3 releases, and 6 handles an input message.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is static, so menu and sound state is shared by every caller and survives
 * state changes. Only firstFrame and tick belong to an instance.
 */
public final class GameState extends Display implements MenuLayout, ScreenLayout {
    public static int currentState;
    public static int levelId;
    public static int lastState;
    public static int counter;
    public static int elapsedTime;
    /**
     * Message code read by runResultState stage 6. Code 21 is the only one acted on.
     */
    public static int inputMsg = -1;
    public static int cursorX;
    public static int cursorY2;
    public static int frameTick;
    public static int returnState;
    public static boolean finished2;
    public static int frameIndex;
    /**
     * Indexed by frameIndex - 3 in runLevelState to pick a row of defaultTable.
     */
    public static int[] levelIds = {0, 2, 4, 5, 6, 13};
    public static int selectedItem = -1;
    public static int pendingItem = -1;
    public static int[] currentItems;
    /**
     * Each entry holds a string key in its low 28 bits. The sign bit marks an entry that
     * navigation skips, and a top nibble of 0x4 selects text style 4. The array has room for 30
     * entries.
     */
    public static int[] itemCodes = new int[30];
    public static int itemLabelId;
    /**
     * Index into itemCodes. scrollOffset is the first visible row, itemCount2 the live length and
     * bannerX the most rows shown at once.
     */
    public static int cursorPos;
    public static int scrollOffset;
    public static int itemCount2;
    public static int bannerX;
    /**
     * A nonzero value starts a countdown in updateFade when no fade is running. When the countdown
     * ends, the value picks the follow-up.
     */
    public static int actionType;
    public static boolean inputLocked = false;
    public static boolean selectDefaultItem = false;
    static Animator leftArrow;
    static Animator rightArrow;
    public static int currentMenu;
    public static int[] menuOffsets;
    public static int[] menuSizes;
    public static int[] layoutCoords;
    public static Graphics screenGraphics;
    public static Image backdropImage;
    /**
     * Used as the music flag through setMusicEnabled and isMusicEnabled. hasContinue plays the
     * same role for sound effects.
     */
    public static boolean gameOver;
    public static boolean hasContinue;
    /**
     * Sound id waiting in the queue, or -1 for none. While it is set, playSound drops every other
     * id.
     */
    public static int animStep;
    public static int hintIndex;
    /**
     * Time counted up toward animTimer by updateQueuedSound.
     */
    public static int hudY;
    public static int animTimer;
    /**
     * Sub-step of the loading screen. It is reset to 0 on entry and read by both update and paint.
     */
    static int dropRow;
    /**
     * Makes the level screen draw sprite 5 frame 8 only on the first full redraw after entering.
     */
    boolean firstFrame = true;
    public static int CHANGE_VERSION;
    public static boolean shopOpen;
    public static boolean needsRedraw2;
    public static int roundCount;
    public static int turnCount;
    public static short[] levelWidths;
    int tick;
    public static int playerCount;
    public static int dealerIndex;
    public static int turnIndex;
    public static int[][] defaultTable;
    public static int cardCount;
    public static Player[] players;
    public static int drawCount;
    public static int penaltyCount;
    public static int winnerIndex;
    public static boolean unoCalled;
    public static boolean currentPhase;
    public static boolean autoPlay;
    static int activeDelay;
    static int[] playerScores;
    public static int[] levelScores;
    public static int bonusPoints;
    public static boolean paused;
    public static int[] soundIds;
    public static final String[] soundNames;
    public static int[] initData;
    public static Image[] images;
    public static Sprite[] sprites;
    static Animator infoMenu;
    static Animator cursorMenu;
    public static String currentText;
    /**
     * Positive, negative or zero. Zero means no fade, and updateFade handles the other two cases.
     */
    public static int fadeState;
    public static long fadeTimer;
    public static boolean dirty;

    /**
     * Sets the sign bit on entries equal to code, so navigation skips them. With shift, the entry
     * is also removed: from the match on, each slot takes its successor's value and the count
     * drops once. Example: [5,7,9] with count 3 and code 7 becomes [5,9] with count 2.
     */
    private static void markRemoved(int code, boolean shift) {
        boolean shifting = false;
        for (int i = 0; i < itemCount2; i++) {
            if (itemCodes[i] == code) {
                // bit cao nhất đánh dấu mục bị vô hiệu hoá
                itemCodes[i] |= 0x80000000;
                if (shift) {
                    shifting = true;
                }
            }
            // Copying starts at the matched slot itself, so the flagged value is overwritten, not
            // kept.
            if (shifting) {
                itemCodes[i] = itemCodes[i + 1];
            }
        }
        if (shifting) {
            itemCount2--;
            // A cursor left past the shorter list goes back to the first entry.
            if (cursorPos >= itemCount2) {
                cursorPos = 0;
            }
            // Scrolls so the cursor sits on the last visible row. Example: bannerX 4 and cursor 5
            // give scrollOffset 2.
            if (cursorPos > bannerX - 1) {
                scrollOffset = cursorPos - (bannerX - 1);
            }
        }
    }

    /**
     * Swaps only the first entry exactly equal to oldCode, flag bits included. An entry with its
     * sign bit set does not match the plain code.
     */
    private static void replaceItem(int oldCode, int newCode) {
        for (int i = 0; i < itemCount2; i++) {
            if (itemCodes[i] == oldCode) {
                itemCodes[i] = newCode;
                break;
            }
        }
    }

    private static void handleNavigation() {
        int key;
        // Keys 1 and 8 move back. The loop repeats until it lands on an entry without the sign
        // bit, so the list needs at least one such entry.
        if ((key = Display.getKeyCode()) == 1 || key == 8) {

            // bỏ qua các mục bị vô hiệu hoá
            do {
                if (cursorPos > 0 || (itemCodes[cursorPos] & 0x80000000) == Integer.MIN_VALUE)
                    cursorPos--;
                // Scrolls up one row when the cursor moves above the visible window.
                if (cursorPos < scrollOffset)
                    scrollOffset--;
                if (cursorPos < 0) {
                    cursorPos = itemCount2 - 1;
                    // Shows the last page: max(0, itemCount2 - bannerX). Example: 7 items with 4
                    // visible give 3.
                    scrollOffset = 0 > itemCount2 - bannerX ? 0 : itemCount2 - bannerX;
                }
            } while ((itemCodes[cursorPos] & 0x80000000) == Integer.MIN_VALUE);

            dirty = true;
            if (leftArrow != null && cursorPos != 0) { // nếu chưa ở cái đầu tiên
                leftArrow.setAnimation(7, 1); // animation mũi tên bị ấn
            } else
                needsRedraw2 = true;
        }

        // Keys 2 and 14 move forward. From inside the list the cursor stops at the last entry,
        // because it only increments while below itemCount2 - 1 or on a skipped entry.
        if (key == 2 || key == 14) {
            do {
                if (cursorPos < itemCount2 - 1 || (itemCodes[cursorPos] & 0x80000000) == Integer.MIN_VALUE)
                    cursorPos++;

                if (cursorPos > scrollOffset + bannerX - 1) // bannerX là số nút hiện tối đa, scrollOffset
                    // dùng khi có nhiều nút hơn
                    scrollOffset++;

                if (cursorPos == itemCount2) {
                    cursorPos = 0;
                    scrollOffset = 0;
                }
            } while ((itemCodes[cursorPos] & 0x80000000) == Integer.MIN_VALUE);

            dirty = true;

            // The pressed-arrow animation plays only while entries remain past the cursor. At the
            // end a redraw is flagged instead.
            if (rightArrow != null && cursorPos != itemCount2 - 1) {
                rightArrow.setAnimation(9, 1); // animation mũi tên phải bị ấn
            } else
                needsRedraw2 = true;
        }
    }

    /**
     * Returns true on the call where a fade ends. A positive state ends in one call, with
     * fadeTimer set to 300. A negative state counts down by frameDelta. Example: 300 with a delta
     * of 50 ends on the sixth call.
     */
    private static boolean updateFade(boolean runAction) {
        // A pending action only starts a countdown when no fade is in progress. This keeps a
        // second request from cutting into a running one.
        if (actionType != 0 && fadeState == 0) {
            fadeState = -1;
        }
        if (fadeState > 0) {
            fadeTimer += (long) Display.frameDelta;

            dirty = true;

            fadeTimer = 300L;
            fadeState = 0;
            return true;
        } else if (fadeState < 0) {// tăng độ mờ dần dần
            fadeTimer -= (long) Display.frameDelta;

            dirty = true;

            if (fadeTimer <= 0L) {
                fadeTimer = 0L;
                fadeState = 0;

                // When the countdown ends: action 4 returns to returnState, action 1 goes to state
                // 4, and actions 2 and 3 start a positive fade.
                if (runAction) {
                    if (actionType == 4) {
                        goToState(returnState);
                    } else if (actionType == 1) {
                        goToState(4);
                    } else if (actionType == 2) {
                        fadeState = 1;
                    } else if (actionType == 3) {
                        fadeState = 1;
                    }
                }

                // Cleared even when runAction is false, so the action is then dropped without
                // running.
                actionType = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the list with the plain frames, 10 and 11, not the selected-variant frames.
     */
    private static void drawList(Graphics g, int y, int align) {
        drawListItems(g, y, align, false);
    }

    /**
     * @param selected chọn bộ khung khác cho các nút
     */
    private static void drawListItems(Graphics g, int y, int align, boolean selected) {
        // When needsRedraw2 is set, the selection and both menu animators are advanced and drawn
        // under the list first.
        if (needsRedraw2) {
            drawSelection(align, -1);
            cursorMenu.advance(Display.frameDelta);
            cursorMenu.update();

            if (levelId == 6 || levelId == 40 || levelId == 23) {
                sprites[9].paint(g, 0, halfWidth + 0, 37, 0);
            }

            infoMenu.advance(Display.frameDelta);
            infoMenu.update();
        }
        int top;
        int bottom;
        // The band covers min(itemCount2, bannerX) rows at a 17 px pitch, with 8 px above the
        // first row centre and below the last. Example: y 100 with 6 items and bannerX 4 gives top
        // 92 and bottom 159.
        if (itemCount2 >= bannerX) {
            top = y - 8;
            bottom = y + (bannerX - 1) * 17 + 8;
        } else {
            top = y - 8;
            bottom = y + (itemCount2 - 1) * 17 + 8;
        }
        int upperY = top - 2;
        int lowerY = bottom + 2;
        Display.setColor(10955823);
        // Clears the band each frame so labels from the last scroll position do not remain.
        Display.clearRect(0, upperY + 1, screenWidth, lowerY - upperY);

        if (levelId == 11) {
            upperY += 0;
            lowerY += 0;
        }
        if (levelId == 19) {
            upperY += 0;
            lowerY += 0;
        }

        // The arrows sit 2 px outside the band, above and below.
        leftArrow.setPosition(halfWidth, upperY);
        rightArrow.setPosition(halfWidth, lowerY);

        int x = Display.getWidth() >> 1;

        if (levelId == 6 || levelId == 40) {
            x += 0;
            leftArrow.setPosition(halfWidth + 0, upperY);
            rightArrow.setPosition(halfWidth + 0, lowerY);
        }

        int offset = 0;

        // The up arrow is only animated when the list scrolls and the cursor is not on the first
        // entry. Once its pressed animation 7 finishes, it goes back to looping animation 6.
        if (bannerX < itemCount2 && cursorPos != 0 && leftArrow != null) {
            if (leftArrow.currentAnim == 7 && leftArrow.isActive()) {
                leftArrow.setAnimation(6, -1);
            }

            leftArrow.update();
            leftArrow.advance(Display.frameDelta);
        }
        // One-shot choice for level 6: the cursor jumps to the first entry whose key is 34, and
        // the flag is then cleared.
        if (selectDefaultItem && levelId == 6) {
            for (int i = 0; i < itemCount2; i++) {
                if ((itemCodes[i] & 0xfffffff) == 34) {
                    cursorPos = i;
                    selectDefaultItem = false;
                    break;
                }
            }
        }
        int rowY = y;
        if (levelId == 11)
            rowY += 0;
        if (levelId == 19)
            rowY += 0;

        // Draws at most bannerX rows, starting from scrollOffset. The modulo keeps the index
        // within the list.
        for (int row = 0; row < ((itemCount2 < bannerX) ? itemCount2 : bannerX); row++) {
            int i;
            if ((i = (scrollOffset + row) % itemCount2) >= 0) {
                // Without currentItems, labels are built from the itemLabelId string and a 1-based
                // number. Example: index 2 gives "<label> 3".
                String menuOption = currentItems != null ? getString(itemCodes[i] & 0xfffffff)
                        : new StringBuffer().append(getString(itemLabelId)).append(" ").append(i + 1).toString();
                // On level 11 the first three rows get a suffix. Row 0 uses the sfx flag, row 1
                // the music flag and row 2 currentPhase. The suffix is string 25 when the flag is
                // set and 26 otherwise.
                if (levelId == 11) {
                    if (i == 0) {
                        menuOption = formatOption(getString(itemCodes[i]), isSfxEnabled() ? getString(25) : getString(26));
                    } else if (i == 1) {
                        menuOption = formatOption(getString(itemCodes[i]), isMusicEnabled() ? getString(25) : getString(26));
                    } else if (i == 2) {
                        menuOption = formatOption(getString(itemCodes[i]), currentPhase ? getString(25) : getString(26));
                    }
                }
                sprites[1].setText(menuOption);

                int frame;
                // The highlight test uses the unwrapped row + scrollOffset, not the wrapped index
                // i.
                if (row + scrollOffset == cursorPos) {
                    sprites[1].setStyle(0);
                    if ((itemCodes[i] & 0xf0000000) == 0x40000000) {
                        sprites[1].setStyle(4);
                    }

                    // With the selected variant, frames 18 and 14 replace 11 and 10 for the cursor
                    // row and the other rows.
                    if (selected) {
                        frame = 18;
                    } else {
                        frame = 11;
                    }
                } else {
                    sprites[1].setStyle(0);
                    if ((itemCodes[i] & 0xf0000000) == 0x40000000) {
                        sprites[1].setStyle(4);
                    }

                    if (selected) {
                        frame = 14;
                    } else {
                        frame = 10;
                    }
                }

                sprites[7].paint(g, frame, x, rowY + 0, 0);

                // Keys 305 and 86 are fitted into a 95 px slot through drawFittedSlot, differing
                // only in the last argument. All other labels are drawn as plain text.
                if ((itemCodes[i] & 0xfffffff) == 305) {
                    drawFittedSlot(1, menuOption, x, rowY, 95, 10, 3, 1);
                } else if ((itemCodes[i] & 0xfffffff) == 86) {
                    drawFittedSlot(1, menuOption, x, rowY, 95, 10, 3, 2);
                } else {
                    sprites[1].drawText(g, menuOption, x, rowY, 3);
                }
            }
            if (levelId == 19 || levelId == 40) {
            }

            rowY += 17;
            sprites[1].setStyle(0);
        }

        sprites[1].setStyle(0);
        // Resets the clip to the full screen so that later drawing is not cut to an earlier area.
        Display.setClip(0, 0, Display.getWidth(), Display.getHeight());

        // Mirrors the up arrow: shown only when rows lie below, with pressed animation 9 going
        // back to 8.
        if (bannerX < itemCount2 && cursorPos != itemCount2 - 1 && rightArrow != null) {
            if (rightArrow.currentAnim == 9 && rightArrow.isActive()) {
                rightArrow.setAnimation(8, -1);
            }

            rightArrow.update();
            rightArrow.advance(Display.frameDelta);
        }
    }

    private static void setMenu(int menu) {
        // Menus 6 and 7 keep the cursor where it was. Every other menu starts at the first entry.
        if (menu != 6 && menu != 7)
            cursorPos = 0;

        currentMenu = menu;
        setNeedsRedraw(true);
    }

    private static int getCurrentMenu() {
        return currentMenu;
    } // lay menu hien tai

    /**
     * Skipped entirely on level 6. The y position comes from activeDelay halved.
     */
    private static void drawScore() {
        if (levelId == 6) {
            return;
        }
        sprites[7].paint(canvasGraphics, 31, 0, 0, 0);

        int labelX = CardLayout.cardLeftX;
        int valueX = CardLayout.rightMargin;
        if (levelId != 6) {
            labelX += 0;
            valueX += 0;
        }

        sprites[89].paint(canvasGraphics, 10, 20, activeDelay >> 1, 0);
        // Total over all levels against a fixed 90. Example: a sum of 45 shows "45/90".
        String str = new StringBuffer().append(sumAllLevels()).append("/90").toString();
        sprites[1].setStyle(0);
        sprites[1].drawText(canvasGraphics, str, 31, activeDelay >> 1, 6);

        sprites[89].paint(canvasGraphics, 0, labelX, activeDelay >> 1, 0);
        sprites[1].drawText(canvasGraphics, formatScore(playerScores[0]), valueX + 0, activeDelay >> 1, 10);
    }

    private static String getString(int key) {
        return Display.getText(key);
    }

    /**
     * Adds dx and dy to each x,y pair of the array returned by getPoints, and keeps that array in
     * layoutCoords. Example: (10,4) with dx 3 and dy -2 becomes (13,2).
     */
    private static int[] getTransformedPoints(int spriteIndex, int sequence, int dx, int dy) {
        layoutCoords = sprites[spriteIndex].getPoints(sequence);

        if (layoutCoords != null) {
            for (int i = 0; i < layoutCoords.length; i += 2) {
                layoutCoords[i] += dx;
                layoutCoords[i + 1] += dy;
            }
        }

        return layoutCoords;
    }

    private static void createBuffer() {
        // The screen-sized off-screen image is made once. Later calls reuse it until releaseBuffer
        // clears both fields, so drawBuffer must follow createBuffer.
        if (backdropImage == null) {
            backdropImage = Image.createImage(screenWidth, screenHeight);
            screenGraphics = backdropImage.getGraphics();
        }
    }

    private static void drawBuffer(Graphics g) {
        g.drawImage(backdropImage, 0, 0, 0);
    }

    private static void releaseBuffer() {
        backdropImage = null;
        screenGraphics = null;
    }

    private static void drawTextItem(Graphics g, int fontIndex, String text, int width, int x, int y, int anchor) {
        // Text is measured against the width before it is drawn, so the wrapping depends on that
        // width.
        sprites[fontIndex].drawWrappedText(g, sprites[fontIndex].measureText(text, width), x, y, anchor);
    }

    private static void setMusicEnabled(boolean value) {
        gameOver = value;
    }

    private static void setSfxEnabled(boolean value) {
        hasContinue = value;
    }

    private static boolean isMusicEnabled() {
        return gameOver;
    }

    private static boolean isSfxEnabled() {
        return hasContinue;
    }

    /**
     * soundIds holds pairs. The even slot of a pair is the value passed as play's last argument.
     * Example: index 3 reads soundIds[6].
     */
    private static int getSoundId(int index) {
        return soundIds[index * 2];
    }

    private static boolean isSoundSupported() {
        // Returns false when channel 0's play count is over 3, when nothing is playing on it, or
        // when either check throws.
        try {
            if (Animator.getPlayCount(0) > 3) {
                return false;
            } else if (!Animator.isPlaying(0)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void playSound(int channel, int soundId, boolean loop) {
        // The request is logged before any check, so dropped ids are logged too.
        Display.log(new StringBuffer().append("Request play sound:").append(soundNames[soundId]).toString());
        // With both flags off nothing plays. With only the sfx flag, only ids 0 to 3 play. With
        // only the music flag, only ids above 3 play. Example: id 5 with only the sfx flag set is
        // dropped.
        if (!hasContinue && !gameOver) {
            return;
        }
        if (hasContinue && !gameOver && soundId > 3) {
            return;
        }
        if (gameOver && !hasContinue && soundId <= 3) {
            return;
        }
        // While a sound is queued, only the queued id may play, so updateQueuedSound's own call
        // gets through.
        if (animStep != -1 && soundId != animStep) {
            Display.log(new StringBuffer().append("NOT PLAY SOUND: ").append(soundNames[soundId]).toString());
            return;
        }
        try {
            // A busy channel 0 is left alone unless the current item's key is 24 or the level is
            // 30.
            if (channel == 0 && Animator.isPlaying(0)
                    && (itemCodes[cursorPos] & 0xfffffff) != 24 && levelId != 30) {
                return;
            }
            // A loop request passes 0 as the fourth argument and a one-shot passes 1. Exceptions
            // from the player are swallowed.
            Animator.play(channel, soundId, loop ? 0 : 1, 100, getSoundId(soundId));
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        Animator.stop(0);
    }

    private static void stopChannel(int channel) {
        // Only stops the channel while the music flag is set.
        if (gameOver) {
            Animator.stop(channel);
        }
    }

    /**
     * Resets the elapsed time and always uses channel 0, so each queue call restarts the wait.
     */
    public static void queueSound(int soundId, int delay) {
        animStep = soundId;
        animTimer = delay;
        hudY = 0;
        hintIndex = 0;
    }

    private static void clearQueuedSound() {
        animStep = -1;
    }

    private static void updateQueuedSound() {

        // Plays once the elapsed time exceeds the delay. Time only accumulates on level 15.
        // Example: a delay of 500 with a delta of 100 plays on the seventh call.
        if (hudY > animTimer && animStep != -1) {
            playSound(hintIndex, animStep, false);
            animStep = -1;
        } else if (levelId == 15) {
            hudY += Display.frameDelta;
        }
    }

    /**
     * Maps each pair of key codes to one icon index. Codes not listed give 0.
     */
    private static int getIconForKey(int key) {
        int iconIndex = 0;
        switch (key) {
            case 1:
            case 8:
                iconIndex = 21;
                break;
            case 2:
            case 14:
                iconIndex = 32;
                break;
            case 3:
            case 10:
                iconIndex = 23;
                break;
            case 4:
            case 12:
                iconIndex = 24;
                break;
            case 5:
            case 11:
            case 18:
                iconIndex = 25;
                break;
            case 19:
                iconIndex = 26;
                break;
            default:
                iconIndex = 0;
                break;
        }
        return iconIndex;
    }

    /**
     * Stage 0 loads resource "/1", logging and ignoring any failure. It then sets the encoding,
     * sizes the image and sprite tables and turns music off. Stage 1 moves straight to state 2.
     */
    private void initStage(int stage) throws Exception {
        if (stage == 0) {
            Display.log("Init application");
            try {
                Display.loadResource("/1", 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Display.setEncoding("UTF-8");
            images = new Image[2];
            sprites = new Sprite[94];
            setMusicEnabled(false);
        }
        if (stage == 1) {
            goToState(2);
        }
    }

    /**
     * Stage 0 loads the splash sprite. Stage 1 moves dropRow on by elapsed time. Stage 2 paints
     * the current sub-step, and stage 3 frees sprite 0.
     */
    private static void runLoadingStage(int stage) throws Exception {

        if (stage == 0) {
            Display.openResource("/8");
            sprites[0] = createSprite(0, 1, false, false);
            Display.closeResource();

            setNeedsRedraw(true);
            dropRow = 0;
        }
        if (stage == 1) {
            switch (dropRow) {
                case 0:
                    if (elapsedTime > 3000) {
                        // dropRow is incremented both before and after loading, so the next update
                        // continues at case 2.
                        dropRow++;
                        // Fonts, strings and button sprites are all loaded here, before state 3 is
                        // entered at 9000 ms.
                        loadMenuAssets();
                        loadLanguageStrings();
                        loadButtonSprites();
                        loadLogoImage();
                        loadStartupData();
                        loadResources(initData);
                        dropRow++;
                        setNeedsRedraw(true);
                    }
                    break;
                case 1:
                    if (elapsedTime > 6000) {
                        dropRow++;
                        setNeedsRedraw(true);
                    }
                    break;
                case 2:
                    if (elapsedTime > 9000) {
                        goToState(3);
                        setNeedsRedraw(true);
                    }
                    break;
                default:
                    break;
            }

        }
        if (stage == 2) {
            switch (dropRow) {
                case 0:
                    // The splash only repaints on a pending or forced redraw, then clears the
                    // request.
                    if (!isRedrawPending() && !isForcedRedraw()) {
                        break;
                    }
                    Display.setColor(-16474628);
                    Display.clearRect(0, 0, Display.getWidth(), Display.getHeight());
                    sprites[0].paint(canvasGraphics, 0, halfWidth, halfHeight, 0);
                    setNeedsRedraw(false);
                    break;
                case 1:
                case 2:
                    Display.setClip(0, 0, screenWidth, screenHeight);
                    Display.setColor(0);
                    Display.clearRect(0, 0, screenWidth, screenHeight);
                    drawWrappedAligned(getString(185), screenWidth >> 1,
                            screenHeight >> 1, screenWidth, screenHeight, 3, 2);
                    sprites[1].setStyle(0);
                    break;
                default:
                    break;
            }
        }
        if (stage == 3)
            releaseSprite(0);
    }

    private static void loadLogoImage() {
        Display.openResource("/5");
        // Block 0 of "/5" is decoded into images[0]. The result screen draws it as its background
        // and frees it in stage 3.
        byte[] bytes = Display.readBytes(0);
        Display.closeResource();
        images[0] = Image.createImage(bytes, 0, bytes.length);
    }

    private static void loadMenuAssets() {
        Display.openResource("/2");
        sprites[1] = createSprite(2, 2, false, false);
        // The table is read while "/2" is still open, before closeResource.
        short[] objects = (short[]) Display.readObject(1);
        sprites[1].setTable(objects);
        Display.closeResource();
    }

    private static void loadLanguageStrings() {
        Display.openResource("/EN", 0);
    }

    private static void loadButtonSprites() {
        // Three sprites share one open resource, so all are created before it is closed.
        Display.openResource("/8");
        sprites[7] = createSprite(2, 0, false, false);
        sprites[10] = createSprite(4, 0, false, false);
        sprites[5] = createSprite(7, 1, false, false);
        Display.closeResource();
    }

    private void runLevelState(int stage) throws Exception {

        // Entering resets the one-shot frame, clears pending menus, enters phase frameTick and
        // stops channel 0.
        if (stage == 0) {
            firstFrame = true;
            setPendingMenus(-1, -1);

            enterPhase(frameTick);

            stopChannel(0);
        }
        if (stage == 3) {
            frameTick = 8;
        }
        if (stage == 1) {
            int key = Display.getKeyCode();

            // Menu 0 steps until finished2 is set and then switches to menu 1. Menu 1 waits for
            // key 5 or 11 to apply the pending phase.
            switch (getCurrentMenu()) {
                case 0:
                    runStep();
                    if (finished2) {
                        setMenu(1);
                    }
                    break;
                case 1:
                    if (key == 5 || key == 11) {
                        applyPendingPhase();
                    }
                    break;
                default:
                    break;
            }
        }
        if (stage == 2) {
            if (!isRedrawPending()) {
                if (getCurrentMenu() == 0) {
                    drawProgressBar(cursorX, cursorY2, screenHeight - 12);
                    return;
                }
                sprites[1].setText(getString(29));
                int textWidth;
                // A prompt wider than the screen is fitted into the strip. Otherwise it blinks,
                // shown when counter % 10 is 6 to 9.
                if ((textWidth = Sprite.getTextWidth()) > screenWidth) {
                    Display.setColor(16711680);
                    Display.fillRect(canvasGraphics, 0, screenHeight - 15 - 2, screenWidth, 15);
                    drawFittedSlot(1, getString(29), halfWidth, screenHeight - 10, screenWidth,
                            10, 3, 1);
                } else {
                    if (counter % 10 > 5) {
                        Display.setColor(16711680);
                        Display.fillRect(canvasGraphics, 0, screenHeight - 15, screenWidth, 15);
                        sprites[1].setStyle(0);
                        sprites[1].drawText(canvasGraphics, getString(29), halfWidth,
                                screenHeight - 10, 3);
                    } else {
                        Display.setColor(16711680);
                        Display.fillRect(canvasGraphics, 0, screenHeight - 15, screenWidth, 15);
                    }
                }
            } else {
                switch (getCurrentMenu()) {
                    case 0:
                    case 1:

                        Display.setColor(16711680);
                        Display.fillRect(canvasGraphics, 0, 0, screenWidth, screenHeight);

                        sprites[11].paint(canvasGraphics, 1, 1, 2, 0);

                        int w = sprites[5].getItemWidth(6);

                        if (firstFrame) {
                            sprites[5].paint(canvasGraphics, 8, (w >> 1) + 0,
                                    screenHeight - 12 + 4, 0);

                            firstFrame = false;
                        }
                        int w2 = sprites[11].getItemWidth(1);
                        int h1 = sprites[11].getItemHeight(1);

                        // From frameIndex 3 up, the entry comes from defaultTable. Example:
                        // frameIndex 4 reads levelIds[1] = 2, and its label is defaultTable[2][0].
                        if (frameIndex >= 3) {
                            int levelIndex = levelIds[frameIndex - 3];
                            int labelCode = defaultTable[levelIndex][0];

                            sprites[1].setStyle(1);
                            sprites[1].drawText(canvasGraphics, getString(labelCode), halfWidth, 25, 3);
                            sprites[1].setStyle(0);

                            drawUnitLabel(levelIndex, -5, -5, w2, h1);
                        } else {
                            // Below 3, the page shows title string 105 + frameIndex, sprite 5
                            // frame frameIndex + 1, and body string 110 + frameIndex.
                            int slot = sprites[5].getItemWidth(frameIndex + 1) >> 1;
                            int h2 = sprites[5].getItemHeight(frameIndex + 1);

                            sprites[1].setStyle(1);
                            drawTextItem(canvasGraphics, 1, getString(105 + frameIndex), screenWidth - 6, halfWidth,
                                    14, 3);

                            sprites[5].paint(canvasGraphics, frameIndex + 1, halfWidth - slot,
                                    22, 0);

                            sprites[1].setStyle(0);
                            // The body y is 2 + ((h1 + 25 + h2) >> 1) - 3, since + binds tighter
                            // than >>. Example: h1 100 and h2 40 give 81.
                            drawTextItem(canvasGraphics, 1, getString(110 + frameIndex),
                                    sprites[11].getItemWidth(1) - 10, halfWidth + 0,
                                    2 + (h1 + 25 + h2 >> 1) - 3, 3);
                        }

                        if (getCurrentMenu() == 0) {
                            drawProgressBar(cursorX, cursorY2, Display.getHeight() - 12);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void runResultState(int stage) throws Exception {

        // Entering opens the panel, sets a positive fade with the timer at 0, and then sets the
        // pending menus to (-1, 13).
        if (stage == 0) {
            setPendingMenus(-1, -1);

            openPanel(-1, 22, 2, 4);

            fadeState = 1;
            fadeTimer = 0L;

            setPendingMenus(-1, 13);
        }

        if (stage == 6) {

            int inputCode = inputMsg;
            Display.log("INPUT_MSG (lobby) - iInputMsg");
            switch (inputCode) {
                case 21:
                    // The choice stored in CHANGE_VERSION turns both sound flags on when it is 1
                    // and off otherwise. The screen then enters phase 0 with shopOpen set.
                    if (CHANGE_VERSION == 1) {
                        setMusicEnabled(true);
                        setSfxEnabled(true);
                    } else {
                        setMusicEnabled(false);
                        setSfxEnabled(false);
                    }

                    setPhaseIndex(0);
                    enterPhase(frameTick);

                    shopOpen = true;
                    break;
                default:
                    break;
            }
        }

        if (stage == 1) {
            int key = Display.getKeyCode();
            // While paused, only key 18 acts. Cursor 0 stores 1, any other cursor stores 0, and
            // the command is sent before the panel closes.
            if (paused) {
                if (key == 18) {

                    if (cursorPos == 0) {
                        CHANGE_VERSION = 1;
                    } else
                        CHANGE_VERSION = 0;
                    GloftUNO3.owner.sendCommand(6, 21);
                    closePanel();
                }
                return;
            } else {
                // While shopOpen, the screen steps until finished2 is set. It then lays out string
                // 186 and requests sound 0, which playSound's checks may still drop.
                if (shopOpen) {
                    runStep();
                    if (finished2) {
                        shopOpen = false;

                        currentText = getString(186);

                        levelWidths = sprites[1].layoutText(currentText,
                                screenWidth - 10, screenHeight);

                        sprites[1].setText(currentText);
                        setNeedsRedraw(true);

                        playSound(0, 0, false);
                    }
                    return;
                } else {
                    if (key == 5 || key == 11) {
                        goToState(6);
                    }
                }
            }
        }

        if (stage == 2) {
            // The background is repainted on a pending redraw or after finishing. The logo is used
            // when loaded, and a solid fill otherwise.
            if (isRedrawPending() || finished2) {
                if (images[0] != null) {
                    canvasGraphics.drawImage(images[0], 0, 0, 0);
                } else {
                    Display.setClip(0, 0, Display.getWidth(), Display.getHeight());
                    Display.setColor(16711680);
                    Display.clearRect(0, 0, Display.getWidth(), Display.getHeight());
                }
            }

            if (!paused) {
                if (shopOpen) {
                    int y = Display.getHeight() - 20;
                    drawProgressBar(cursorX, cursorY2, y);

                } else {
                    // Outside shopOpen, the string is laid out again on every paint before the
                    // table and the blinking prompt are drawn.
                    currentText = getString(186);
                    levelWidths = sprites[1].layoutText(currentText,
                            screenWidth - 10, screenHeight);
                    sprites[1].setText(currentText);

                    sprites[1].drawTable(canvasGraphics, currentText, levelWidths, halfWidth,
                            screenHeight - 20, 0, 999, 3);
                    blinkText(0, footerY - 20, 3);
                }
            }
        }
        if (stage == 3) {
            // Dropping the reference on exit lets the image be collected. Stage 2 then falls back
            // to the solid fill.
            images[0] = null;
        }

    }

    /**
     * Always reports ready.
     */
    private static boolean isReady() {
        return true;
    }

}
