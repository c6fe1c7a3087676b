/*
 * Runs the game's menu and loading screens on a J2ME canvas: it loads sprite sheets and strings in
 * timed steps, keeps a scrollable list of option ids with its cursor and scroll offset, draws that
 * list, the main menu, the score header and the soft-key labels, and gates sound effects. All
 * state lives in static fields, so an option list must be loaded with loadOptions before
 * drawOptionList or moveSelection use it. Sounds go through playSound, which checks the two enable
 * flags, a queued-sound lock and whether channel 0 is busy. Screen changes go through a fade in
 * updateFade that ends by entering a state chosen from missCount.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Viewport implements HudLayout, ScreenLayout {
    public static int bonus;
    public static boolean paused = false;
    public static int elapsedTime;
    public static int timeLimit;
    /**
     * State entered by updateFade when missCount is 4.
     */
    public static int lastChoice;
    public static int frame;
    /**
     * Id of the text shown on the left soft key: -1 draws nothing, -2 the arrow frame, -3 nothing,
     * any other value a label chosen by comparing its text.
     */
    public static int lastAction = -1;
    /**
     * Same codes as lastAction, for the right soft key.
     */
    public static int lastAction2 = -1;
    public static int[] counters = new int[15];
    public static int[] optionIds;
    /**
     * Option ids of the current list, at most 30; the low 28 bits hold the id and the top four
     * bits hold flags, so readers mask with 268435455 (0x0FFFFFFF).
     */
    public static int[] levelData2 = new int[30];
    public static int animPhase;
    /**
     * Index into levelData2 of the highlighted option, or -1 when none is highlighted; row i_col
     * is highlighted when i_col + bonusPoints equals it.
     */
    public static int cursor;
    public static int menuSelection = -1;
    public static boolean isFullscreen = false;
    /**
     * Scroll offset of the option list: the index of the first visible option, kept between 0 and
     * comboCount2 - hitCount by moveSelection.
     */
    public static int bonusPoints;
    /**
     * Number of valid entries in levelData2.
     */
    public static int comboCount2;
    /**
     * Number of rows the option list shows at once.
     */
    public static int hitCount;
    /**
     * Pending screen transition read by updateFade: 0 none, 1 and 4 enter a state, 2 and 3 fade
     * back in.
     */
    public static int missCount;
    public static boolean focusPending = false;
    static Sprite screen;
    static Sprite downArrow;
    public static int state;
    public static int[] labelPos;
    public static Graphics graphics;
    public static Image backgroundImage;
    public static boolean isVisible;
    public static boolean assetsLoaded;
    /**
     * Id of a queued sound, or -1; while it is set, playSound refuses every other id.
     */
    public static int lastKeyCode;
    public static int cursorX6;
    public static int delay;
    public static int animationTick;
    /**
     * Step of the loading sequence in runLoadingStage, not an error value.
     */
    static int errorCode;
    public static boolean redrawNeeded;
    public static short[] levelData;
    public static boolean altLayout;
    public static int cursorY;
    public static boolean isFocused;
    public static int bonusCount;
    public static Placement activeItem;
    public static int activePlayerIndex;
    public static int extraCount;
    public static int subState;
    public static int cursorX3;
    public static int cursorY2;
    public static int currentPlayer;
    public static int frameCounter;
    public static boolean bonusReady;
    static int centerY2;
    static int[] cardXPositions;
    /**
     * Set by loadOptions from the argument each caller passes; comboCount2 is the number of
     * entries copied.
     */
    static boolean arrowActive;
    public static final int[] fontWidths;
    public static boolean advanceOnPress;
    public static int bonusTime;
    public static int bestScore2;
    public static boolean hasDoubleScore;
    /**
     * Which scroll arrow to draw pressed on the next drawOptionList call: 1 the upper arrow, 2 the
     * lower; drawOptionList resets it to 0.
     */
    public static int buttonIndex;
    public static final int[] deltaTable;
    public static final String[] labelNames;
    public static int[] fontHeights;
    public static int[] fontAdvances;
    public static int tableId;
    public static String[] playerNames;
    static final int[] paletteAg;
    public static boolean blinkNewIcon;
    public static boolean arrowFlipped;
    public static boolean bottomPressed;
    public static boolean dialogOpen;
    public static SpriteSheet[] sprites;
    static Sprite animMenuA;
    static Sprite animMenuB;
    public static String animName;
    public static int animFrames;
    public static long animStamp;
    public static boolean dirty;

    /**
     * Records the two soft-key codes that drawSoftKeys reads on the next frame.
     */
    private static void setSoftKeys(int action, int action2) {
        lastAction = action;
        lastAction2 = action2;
    }

    /**
     * Draws the left and then the right soft-key label from sheet 8 along the bottom edge (y =
     * screenHeight); the right label is placed against the right edge using the width of frame 1.
     */
    private static void drawSoftKeys(Graphics graphics) {
        if (lastAction != -1) {
            if (lastAction == -2) {
                sprites[8].drawFrame(graphics, 42, 0, screenHeight, 0);
            } else if (lastAction != -3) {
                // A key whose text matches text 15 gets a special frame; on the left, frame 51
                // shows for a single draw after blinkNewIcon is set, because the flag is cleared
                // here.
                if (getText(lastAction).equals(getText(15))) {
                    if (blinkNewIcon) {
                        sprites[8].drawFrame(graphics, 51, 4, screenHeight, 0);
                        blinkNewIcon = false;
                    } else {
                        sprites[8].drawFrame(graphics, 1, 4, screenHeight, 0);
                    }
                } else {

                    if (!altLayout) {
                        // Bonus screens 29, 30 and 40 use frame 48 instead of 44.
                        if (bonus == 30 || bonus == 40 || bonus == 29) {
                            sprites[8].drawFrame(graphics, 48, 4, screenHeight, 0);
                        } else {
                            sprites[8].drawFrame(graphics, 44, 0, screenHeight, 0);
                        }
                    }

                    // While key 18, 5 or 11 is held over a highlighted option whose id is not 23
                    // or 24, sound 4 is requested on every frame; playSound drops the request
                    // while channel 0 is busy, so it does not restart each frame.
                    if ((Viewport.isKeyDown(18) || Viewport.isKeyDown(5) || Viewport.isKeyDown(11)) && cursor != -1 && (levelData2[cursor] & 268435455) != 24 && (levelData2[cursor] & 268435455) != 23 && !altLayout) {
                        playSound(0, 4, false);
                    }
                }
            }
        }
        if (lastAction2 != -1) {
            if (lastAction2 == -2) {
                int labelWidth = sprites[8].getFrameWidth(1);
                if (!arrowFlipped) {
                    sprites[8].drawFrame(graphics, 42, screenWidth - labelWidth, screenHeight, 0);
                } else {
                    sprites[8].drawFrame(graphics, 43, screenWidth - labelWidth, screenHeight, 0);
                }
            } else {
                int labelWidth = sprites[8].getFrameWidth(1);
                // Code -3 ends the method here, so nothing is drawn for the right key.
                if (lastAction2 == -3) {
                    return;
                }
                if (getText(lastAction2).equals(getText(15))) {
                    sprites[8].drawFrame(graphics, 1, screenWidth - 4, screenHeight, 0);
                } else {
                    if (!altLayout) {
                        if (bonus == 30 || bonus == 40 || bonus == 29) {
                            // arrowFlipped picks the alternate frame (43, 49 or 45) for the right
                            // key.
                            if (arrowFlipped) {
                                sprites[8].drawFrame(graphics, 49, screenWidth - labelWidth - 4, screenHeight, 0);
                            } else {
                                sprites[8].drawFrame(graphics, 48, screenWidth - labelWidth - 4, screenHeight, 0);
                            }
                        } else {
                            if (arrowFlipped) {
                                sprites[8].drawFrame(graphics, 45, screenWidth - labelWidth + 4, screenHeight, 0);
                            } else {
                                sprites[8].drawFrame(graphics, 44, screenWidth - labelWidth + 4, screenHeight, 0);
                            }
                        }
                    }
                    if ((Viewport.isKeyDown(18) || Viewport.isKeyDown(5) || Viewport.isKeyDown(11)) && cursor != -1 && (levelData2[cursor] & 268435455) != 23 && !altLayout) {
                        playSound(0, 4, false);
                    }
                }
            }
        }
    }

    /**
     * Copies the given option ids into levelData2 in order, so a list longer than 30 would
     * overflow it, and keeps the array itself in optionIds so rows show text by id instead of
     * numbered names.
     */
    private static void loadOptions(int index, int[] currentlyEquipped4, int amountToEquip2) {
        optionIds = currentlyEquipped4;
        comboCount2 = 0;
        for (int i = 0; i < currentlyEquipped4.length; i++) {
            levelData2[comboCount2++] = currentlyEquipped4[i];
        }
        setVisibleRows(index, amountToEquip2);
        // scroll arrows are only needed when not all options fit
        if (hitCount < comboCount2) {
            // The two arrow sprites are created once from sheet 11 and reused by later lists;
            // drawOptionList depends on them existing.
            if (screen == null) {
                screen = new Sprite();
                screen.setSheet(sprites[11]);
            }
            screen.setAnimation(6, -1);
            if (downArrow == null) {
                downArrow = new Sprite();
                downArrow.setSheet(sprites[11]);
            }
            downArrow.setAnimation(8, -1);
        }
    }

    /**
     * Overwrites the first comboCount2 ids without changing the count, so options must hold at
     * least comboCount2 entries.
     */
    private static void copyOptions(int[] options) {
        for (int i = 0; i < comboCount2; i++) {
            levelData2[i] = options[i];
        }
    }

    /**
     * Sets the number of visible rows; whatever cursor and scroll it computes from counters[index]
     * on screens 6 and 14, it always ends with no row highlighted and the list scrolled to the
     * top.
     */
    private static void setVisibleRows(int index, int amountToEquip2) {
        bonusPoints = 0;
        hitCount = amountToEquip2;
        if (bonus == 6 || bonus == 14) {
            cursor = index < 0 ? 0 : counters[index];
        } else {
            cursor = 0;
        }
        if (cursor > comboCount2) {
            cursor = 0;
        }
        if (cursor > hitCount - 1) {
            bonusPoints = cursor - (hitCount - 1);
        }
        cursor = -1;
        bonusPoints = 0;
    }

    /**
     * Marks every entry whose full value, flags included, equals index as taken; an entry already
     * carrying a flag bit never matches.
     */
    private static void removeOption(int index, boolean shiftMenu) {
        boolean removed = false;
        for (int i = 0; i < comboCount2; i++) {
            if (levelData2[i] == index) {
                // the top bit marks the option as taken
                levelData2[i] |= 0x80000000;
                // With shiftMenu, every entry from the first match onward is replaced by its
                // successor. Example: [5, 7, 9] and index 7 give [5, 9] with comboCount2 2.
                // Without it the entry stays in place, and the 0x0FFFFFFF mask used elsewhere
                // still reads its id.
                if (shiftMenu) {
                    removed = true;
                }
            }
            if (removed) {
                levelData2[i] = levelData2[i + 1];
            }
        }
        // After a removal the cursor is reset if it passed the end, and the scroll offset moves so
        // the cursor row stays visible.
        if (removed) {
            comboCount2--;
            if (cursor > comboCount2) {
                cursor = 0;
            }
            if (cursor > hitCount - 1) {
                bonusPoints = cursor - (hitCount - 1);
            }
        }
    }

    /**
     * Scrolls the option list by one row from the combined input of idleAction and pendingAction:
     * 1 or 8 scroll up, 2 or 14 scroll down. Each scroll clears the highlight, marks the screen
     * dirty and consumes the pending input.
     */
    private static void moveSelection() {
        int actionA;
        int actionB = (actionA = idleAction()) | pendingAction();
        if (actionB == 1 || actionB == 8) {
            cursor = -1;
            if (bonusPoints > 0) {
                bonusPoints--;
            }
            dirty = true;
            isFullscreen = true;
            clearPendingInput();
        }
        if (actionB == 2 || actionB == 14) {
            cursor = -1;
            // Scrolling down stops when the last option is on screen. Example: 6 options, 4 rows,
            // offset 2: 2 + 4 is not below 6, so the offset stays 2.
            if (bonusPoints + hitCount < comboCount2) {
                bonusPoints++;
            }
            dirty = true;
            isFullscreen = true;
            clearPendingInput();
        }
    }

    /**
     * Steps a fade and reports true on the call that finishes one; a fade-out counts animStamp
     * down by frameDelta, so from 300 with frames of 50 ms it ends on the sixth call.
     */
    private static boolean updateFade(boolean shiftMenu) {
        // A pending transition with no fade running starts a fade-out.
        if (missCount != 0 && animFrames == 0) {
            animFrames = -1;
        }
        // A fade-in finishes on the first call: the stamp is set to 300, ready for the next
        // fade-out.
        if (animFrames > 0) {
            animStamp += (long) Viewport.frameDelta;
            dirty = true;
            animStamp = 300L;
            animFrames = 0;
            return true;
        } else if (animFrames < 0) {
            animStamp -= (long) Viewport.frameDelta;
            dirty = true;
            if (animStamp <= 0) {
                animStamp = 0;
                animFrames = 0;
                // The transition named by missCount is applied only when shiftMenu is true, but
                // missCount is cleared either way, so a call with false drops it.
                if (shiftMenu) {
                    if (missCount == 4) {
                        enterState(lastChoice);
                    } else if (missCount == 1) {
                        enterState(4);
                    } else if (missCount == 2) {
                        animFrames = 1;
                    } else if (missCount == 3) {
                        animFrames = 1;
                    }
                }
                missCount = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the option list with the short row frames (equipLongSprite false).
     */
    private static void drawMenu(Graphics graphics, int y_start, int i_subScreen) {
        drawOptionList(graphics, y_start, i_subScreen, false);
    }

    /**
     * Draws the top-level menu; outside state 5 it shows three fixed buttons 52 px apart at y 80,
     * 132 and 184, each with frame 46 over it when menuSelection picks it. State 5 shows the
     * option list instead.
     */
    private static void drawMainScreen(Graphics graphics, int shapeWidth) {
        // Animated backgrounds are drawn and advanced only when a full redraw was requested.
        if (redrawNeeded) {
            drawScreenSprite(shapeWidth, -1);

            animMenuB.advance(Viewport.frameDelta);
            animMenuB.update();

            if (bonus == 6 || bonus == 23) {
                sprites[10].drawFrame(graphics, 0, 82, 125, 0);
            }
            animMenuA.advance(Viewport.frameDelta);
            animMenuA.update();
        }

        sprites[2].setStyle(0);

        if (state != 5) {

            // The clip limits the background copy from sheet 7 to the button area; it is restored
            // to the full screen after the buttons.
            Viewport.setClip(174, 60, 302, 256);

            if (sprites[7] != null) {
                sprites[7].drawFrame(graphics, 0, 0, 0, 0);
            }

            Viewport.log("    touch_main_menu_Selection   :  " + menuSelection);
            if (menuSelection == 0) {
                sprites[8].drawFrame(graphics, 61, 330, 80, 0);
                sprites[8].drawFrame(graphics, 46, 330, 80, 0);
            } else {
                sprites[8].drawFrame(graphics, 61, 330, 80, 0);
            }
            sprites[2].drawText(graphics, getText(34), 207, 80, 6);

            if (menuSelection == 1) {
                sprites[8].drawFrame(graphics, 62, 330, 132, 0);
                sprites[8].drawFrame(graphics, 46, 330, 132, 0);
            } else {
                sprites[8].drawFrame(graphics, 62, 330, 132, 0);
            }
            sprites[2].drawText(graphics, getText(61), 207, 132, 6);

            if (menuSelection == 2) {
                sprites[8].drawFrame(graphics, 63, 330, 184, 0);
                sprites[8].drawFrame(graphics, 46, 330, 184, 0);
            } else {
                sprites[8].drawFrame(graphics, 63, 330, 184, 0);
            }
            sprites[2].drawText(graphics, getText(37), 207, 184, 6);
            Viewport.setClip(0, 0, screenWidth, screenHeight);
        } else {
            // Starts the list 94 px above the middle of the panel below the footer.
            drawMenu(graphics, footerHeight + (panelBottom >> 1) - 94, shapeWidth);
        }
    }

    /**
     * Draws the visible rows of the option list 50 px apart from y_start, with scroll arrows above
     * and below. It relies on screen and downArrow created by loadOptions.
     */
    private static void drawOptionList(Graphics graphics, int y_start, int i_subScreen, boolean equipLongSprite) {
        if (redrawNeeded) {
            drawScreenSprite(i_subScreen, -1);

            animMenuB.advance(Viewport.frameDelta);
            animMenuB.update();

            if (bonus == 6 || bonus == 23) {
                sprites[10].drawFrame(graphics, 0, halfWidth + 82, 125, 0);
            }
            animMenuA.advance(Viewport.frameDelta);
            animMenuA.update();
        }

        int xStart, xEnd;

        // Arrow positions bracket the visible rows. Example: y_start 100 and 4 of 6 rows visible:
        // 75 and 100 + 150 + 25 = 275, then 59 and 256 after the fixed offsets below.
        if (hitCount >= comboCount2) {
            xStart = y_start - 25;
            xEnd = y_start + ((comboCount2 - 1) * 50) + 25;
        } else {
            xStart = y_start - 25;
            xEnd = y_start + ((hitCount - 1) * 50) + 25;
        }

        xStart -= 16;
        xEnd -= 19;

        // Screens 11, 14 and 19 move the arrows and rows up by 25 px together.
        if (bonus == 11 || bonus == 14) {
            xStart = xStart - 25;
            xEnd = xEnd - 15;
        }

        if (bonus == 19) {
            xStart = xStart - 25;
            xEnd = xEnd - 15;
        }

        if (bonus == 40) {
            // The background from sheet 7 is drawn twice, under a clip taken from paletteAg and
            // under a taller one, so the area around the rows is repainted before the rows are
            // drawn.
            Viewport.setClip(paletteAg[1], paletteAg[2] - 10, paletteAg[3], paletteAg[4] + 10);
        } else {
            Viewport.setClip(paletteAg[1], paletteAg[2], paletteAg[3], paletteAg[4]);
        }

        if (sprites[7] != null) {
            sprites[7].drawFrame(graphics, 0, 0, 0, 0);
        }

        Viewport.setClip(paletteAg[1], paletteAg[2] - 30, paletteAg[3], paletteAg[4] + 65);
        if (sprites[7] != null) {
            sprites[7].drawFrame(graphics, 0, 0, 0, 0);
        }

        downArrow.setAnimation(8, -1);
        screen.setAnimation(6, -1);

        // A pressed arrow shows its pressed animation for this frame only, because buttonIndex is
        // cleared right after.
        if (buttonIndex == 1) {
            screen.setAnimation(7, -1);
        }
        if (buttonIndex == 2) {
            downArrow.setAnimation(9, -1);
        }
        buttonIndex = 0;
        int centerX = halfWidth;

        int iox = 0;
        screen.setPosition(centerX, xStart);
        downArrow.setPosition(centerX, xEnd);

        int textX = Viewport.width() >> 1;

        if (bonus == 6 || bonus == 40) {
            textX = textX + iox;
            screen.setPosition(centerX + iox, xStart);
            downArrow.setPosition(centerX + iox, xEnd);
        }

        int unused = 0;

        // The upper arrow only animates when options lie above the visible window; its pressed
        // animation 7 returns to 6 when screen reaches its last frame.
        if (bonusPoints > 0 && screen != null) {
            if (screen.mode == 7) {
                if (screen.isLast()) {
                    screen.setAnimation(6, -1);
                }
            }
            screen.update();
            screen.advance(Viewport.frameDelta);
        }

        // put the cursor on option 34 once, when asked for
        if (focusPending) {
            // On screen 6 the first option with id 34 gets the cursor; the flag stays set until
            // such an option is found.
            if (bonus == 6) {
                for (int i = 0; i < comboCount2; i++) {
                    if ((levelData2[i] & 268435455) == 34) {
                        cursor = i;
                        focusPending = false;
                        break;
                    }
                }
            }
        }

        int y = y_start;
        if (bonus == 11 || bonus == 14) {
            y = y - 25;
        }
        if (bonus == 19) {
            y = y - 25;
        }

        // Draws min(comboCount2, hitCount) rows, starting at the option at the scroll offset.
        for (int i_col = 0; i_col < (comboCount2 < hitCount ? comboCount2 : hitCount); i_col++) {
            int i;
            if ((i = (bonusPoints + i_col) % comboCount2) >= 0) {
                // Without optionIds each row is text animPhase followed by its 1-based index, e.g.
                // row index 2 reads as that text plus " 3".
                String option = optionIds != null ? getText(levelData2[i] & 268435455) : getText(animPhase) + " " + (i + 1);

                int imgSelNum;

                // On screen 11 the first three rows have their first character replaced by text 25
                // or 26, following isSoundOn, isMusicOn and bonusReady in that order.
                if (bonus == 11) {
                    if (i == 0) {
                        option = replaceFirstChar(getText(levelData2[i]), isSoundOn() ? getText(25) : getText(26));
                    } else if (i == 1) {
                        option = replaceFirstChar(getText(levelData2[i]), isMusicOn() ? getText(25) : getText(26));
                    } else if (i == 2) {
                        option = replaceFirstChar(getText(levelData2[i]), bonusReady ? getText(25) : getText(26));
                    }
                }

                sprites[2].setText(option);

                int textStyle = 0;

                // options flagged with 0x40000000 use text style 4
                if (i_col + bonusPoints == cursor) {
                    sprites[2].setStyle(textStyle);
                    // Masking with 0xF0000000 keeps the four flag bits; only an option whose sole
                    // flag is 0x40000000 gets style 4, so a taken option (top bit set) does not.
                    if ((levelData2[i] & 4026531840L) == 1073741824) {
                        sprites[2].setStyle(4);
                    }
                    // equipLongSprite picks frame 18 for the cursor row and 14 for the others;
                    // otherwise every row uses frame 10.
                    if (equipLongSprite) {
                        imgSelNum = 18;
                    } else {
                        imgSelNum = 10;
                    }
                } else {
                    sprites[2].setStyle(textStyle);
                    if ((levelData2[i] & 4026531840L) == 1073741824) {
                        sprites[2].setStyle(4);
                    }
                    if (equipLongSprite) {
                        imgSelNum = 14;
                    } else {
                        imgSelNum = 10;
                    }
                }

                // The cursor row gets the overlay frame 46 and text style 1 only while
                // isFullscreen is set.
                if (isFullscreen && i_col + bonusPoints == cursor) {
                    sprites[2].setStyle(1);
                    sprites[8].drawFrame(graphics, imgSelNum, textX, y - 12, 0);
                    sprites[8].drawFrame(graphics, 46, textX, y - 12, 0);
                } else {
                    sprites[8].drawFrame(graphics, imgSelNum, textX, y - 12, 0);
                }

                if (bonus != 6) {
                    sprites[2].drawText(graphics, option, textX, y + 0 - 12, 3);
                } else {
                    sprites[2].drawText(graphics, option, textX, y, 3);
                }
            }
            if (bonus == 19 || bonus == 40) {
            }
            y += 50;
            sprites[2].setStyle(0);
        }

        sprites[2].setStyle(0);

        Viewport.setClip(0, 0, Viewport.width(), Viewport.height());

        // The lower arrow only animates while options lie below the window; its pressed animation
        // 9 returns to 8 when the upper arrow's animation is on its last frame.
        if (bonusPoints + hitCount < comboCount2) {
            if (downArrow != null) {
                if (downArrow.mode == 9) {
                    if (screen.isLast()) {
                        downArrow.setAnimation(8, -1);
                    }
                }
                downArrow.update();
                downArrow.advance(Viewport.frameDelta);
            }
        }
    }

    /**
     * Switches the menu sub-screen: it requests a full redraw, leaves no row highlighted and drops
     * pending input so the key that caused the switch does not act on the new screen.
     */
    private static void changeScreen(int s) {
        if (s != 6 && s != 7) {
            cursor = 0;
        }

        state = s;

        setRedraw(true);

        cursor = -1;

        clearPendingInput();
    }

    private static int getSubScreen() {
        return state;
    }

    /**
     * Draws the score header, whose background frame depends on the bonus screen and gets overlay
     * frames for the current selection or press. It then draws a row with the first player name,
     * the star total out of 90 and the formatted score.
     */
    private static void drawScoreScreen() {
        if (bonus == 6) {
            sprites[8].drawFrame(Viewport.surface, 28, 0, 0, 0);

            if (menuSelection == 8) {
                sprites[8].drawFrame(Viewport.surface, 54, 0, 0, 0);
            }
            if (menuSelection == 4) {
                sprites[8].drawFrame(Viewport.surface, 55, 0, 0, 0);
            }
        } else {
            if (bonus == 12 || bonus == 30) {
                sprites[8].drawFrame(Viewport.surface, 50, 0, 0, 0);

                if (hasDoubleScore) {
                    sprites[8].drawFrame(Viewport.surface, 58, 0, 0, 0);
                }
            } else {
                // Only the top 48 px of the background from sheet 7 is repainted before the header
                // frame.
                Viewport.setClip(0, 0, screenWidth, 48);

                if (sprites[7] != null) {
                    sprites[7].drawFrame(Viewport.surface, 0, 0, 0, 0);
                }

                Viewport.setClip(0, 0, screenWidth, screenHeight);
                sprites[8].drawFrame(Viewport.surface, 31, 0, 0, 0);

                if (bottomPressed) {
                    sprites[8].drawFrame(Viewport.surface, 56, 0, 0, 0);
                }
                if (dialogOpen) {
                    sprites[8].drawFrame(Viewport.surface, 57, 0, 0, 0);
                }
            }
        }

        int icon_trophy_x = 170;
        int icon_trophy_x_offset = 185;
        int icon_star_x = 275;
        int icon_score_x = 350;

        // Away from screen 6 the icons and numbers move 25 px right.
        if (bonus != 6) {
            icon_trophy_x = icon_trophy_x + 25;
            icon_trophy_x_offset = icon_trophy_x_offset + 25;
            icon_star_x = icon_star_x + 25;
            icon_score_x = icon_score_x + 25;
        }

        int show_border = 0;

        if (bonus == 6) {
            show_border = 6;
        }

        // Screen 6 lowers the row by adding 6 to centerY2 and takes it off again at the end, so
        // the row sits at y (centerY2 + 6) / 2. Example: centerY2 40 gives y 23 on screen 6 and 20
        // elsewhere.
        centerY2 = centerY2 + show_border;

        drawText(Viewport.surface, 2, playerNames[0], 10, centerY2 >> 1, 6);

        sprites[90].drawFrame(Viewport.surface, 10, icon_trophy_x, centerY2 >> 1, 0);
        String totalText = totalStars() + "/90";

        sprites[2].setStyle(0);

        sprites[2].drawText(Viewport.surface, totalText, icon_trophy_x_offset, centerY2 >> 1, 6);

        sprites[90].drawFrame(Viewport.surface, 0, icon_star_x, centerY2 >> 1, 0);

        sprites[2].drawText(Viewport.surface, formatScore(cardXPositions[0]), icon_score_x + 20, centerY2 >> 1, 10);

        centerY2 = centerY2 - show_border;
    }

    private static String getText(int index) {
        return Viewport.getString(index);
    }

    /**
     * Fetches the point list of entry addr in sheet freq and shifts each (x, y) pair by the given
     * offset in place, e.g. [3, 4, 10, 12] with offset (100, 50) becomes [103, 54, 110, 62]. The
     * result is also kept in labelPos, and null is returned as is.
     */
    private static int[] toScreenCoords(int freq, int addr, int x, int y) {
        labelPos = sprites[freq].getPoints(addr);
        if (labelPos != null) {
            for (int i = 0; i < labelPos.length; i += 2) {
                labelPos[i] += x;
                labelPos[i + 1] += y;
            }
        }
        return labelPos;
    }

    /**
     * Creates the off-screen image and its Graphics once; after releaseOffscreen the next call
     * allocates them again.
     */
    private static void createOffscreen() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(screenHeight, screenWidth);
            graphics = backgroundImage.getGraphics();
        }
    }

    /**
     * Needs createOffscreen to have run, because it draws backgroundImage at the top-left corner.
     */
    private static void drawOffscreen(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    private static void releaseOffscreen() {
        backgroundImage = null;
        graphics = null;
    }

    /**
     * Measures text against the given width with the sheet's measureText, then draws the result
     * aligned at the given point.
     */
    private static void drawText(Graphics graphics, int spriteIndex, String text, int width,
                                 int midX, int midY, int posAlignment) {
        sprites[spriteIndex].drawAligned(graphics, sprites[spriteIndex].measureText(text, width), midX, midY, posAlignment);
    }

    /**
     * This flag (isVisible) lets playSound start ids above 3.
     */
    private static void setMusicOn(boolean vis) {
        isVisible = vis;
    }

    /**
     * This flag (assetsLoaded) lets playSound start ids up to 3, and ids 1 and 2 through
     * playSoundIfEnabled.
     */
    private static void setSoundOn(boolean vis) {
        assetsLoaded = vis;
    }

    private static boolean isMusicOn() {
        return isVisible;
    }

    private static boolean isSoundOn() {
        return assetsLoaded;
    }

    /**
     * Each sound has two entries in deltaTable, and the first one is its length, e.g. id 4 reads
     * deltaTable[8].
     */
    private static int getSoundLength(int id) {
        return deltaTable[id << 1];
    }

    /**
     * True only while channel 0 is playing and Sprite.getLevel(0) is at most 3; any exception
     * gives false.
     */
    private static boolean isAudioReady() {
        try {
            if (Sprite.getLevel(0) > 3) {
                return false;
            }
            if (Sprite.isPlaying(0)) {
                return true;
            }
        } catch (Exception e1) {
            return false;
        }
        return false;
    }

    /**
     * Ids 1 and 2 stop channel 0 and restart on it; every other id passes the enable and queue
     * checks first.
     */
    public static void playSound(int channel, int id, boolean loop) {
        if (id != 1 && id != 2) {

            Viewport.log("Request play sound:" + labelNames[id]);

            // Ids up to 3 need assetsLoaded and ids above 3 need isVisible. Example: assetsLoaded
            // true, isVisible false, id 5: returns here without playing.
            if (!assetsLoaded && !isVisible) {
                return;
            }

            if (assetsLoaded && !isVisible && id > 3) {
                return;
            }

            if (isVisible && !assetsLoaded && id <= 3) {
                return;
            }

            // while a sound is queued, only that sound may play
            if (lastKeyCode != -1 && id != lastKeyCode) {
                Viewport.log("NOT PLAY SOUND: " + labelNames[id]);
                return;
            }

            try {
                if (channel == 0) {
                    // A busy channel 0 is not interrupted unless the highlighted option's id is 24
                    // or the screen is 30. Any exception from the sound calls is swallowed.
                    if (Sprite.isPlaying(0) && (levelData2[cursor] & 268435455) != 24 && bonus != 30) {
                        return;
                    }
                }

                // A looping request passes 0 as the third argument of playSfx and a single play
                // passes 1.
                if (loop) {
                    Sprite.playSfx(channel, id, 0, 100, getSoundLength(id));
                } else {
                    Sprite.playSfx(channel, id, 1, 100, getSoundLength(id));
                }
            } catch (Exception e1) {
            }
        } else {
            stopSound();
            playSoundIfEnabled(0, id);
        }
    }

    /**
     * Plays once with length argument 1 when assetsLoaded is set; errors are ignored.
     */
    private static void playSoundIfEnabled(int channel, int id) {
        try {
            if (assetsLoaded) {
                Sprite.playSfx(channel, id, 1, 100, 1);
            }
        } catch (Exception e1) {
        }
    }

    public static void stopSound() {
        Sprite.stopChannel(0);
    }

    /**
     * Despite the parameter name, the value is a channel number; it is stopped only while
     * isVisible is set.
     */
    private static void applySoundVolume(int vol) {
        if (isVisible) {
            Sprite.stopChannel(vol);
        }
    }

    /**
     * Queues one sound to play on channel 0 after delay2 ms of accumulated frame time; until then
     * playSound rejects every other id.
     */
    public static void queueSound(int index, int delay2) {

        lastKeyCode = index;
        animationTick = delay2;

        delay = 0;
        cursorX6 = 0;
    }

    private static void clearQueuedSound() {
        lastKeyCode = -1;
    }

    /**
     * Plays the queued sound once the accumulated time passes the limit. Time only accumulates on
     * screen 15, so elsewhere a queued sound waits. Example: queueSound(7, 500) with 50 ms frames
     * fires on the call after the eleventh step, when delay is 550. lastKeyCode is cleared after
     * the call, so the queue check in playSound lets id 7 through.
     */
    private static void updateQueuedSound() {
        if (delay > animationTick && lastKeyCode != -1) {
            playSound(cursorX6, lastKeyCode, false);
            lastKeyCode = -1;
        } else if (bonus == 15) {
            delay = delay + Viewport.frameDelta;
        }
    }

    /**
     * Stage 0 sets up strings and allocates the 95 sprite-sheet slots that later loading fills;
     * stage 1 enters state 2.
     */
    private void initStage(int index) throws Exception {
        if (index == 0) {
            SpriteSheet.setTable(tableId);

            refreshTiles();

            Viewport.log("Init application");

            try {
                Viewport.loadResource("/1", 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Viewport.setEncoding("UTF-8");
            sprites = new SpriteSheet[95];
            setMusicOn(false);
        }

        if (index == 1) {
            enterState(2);
        }
    }

    /**
     * Loading state: stage 0 loads the splash sheet, stage 1 advances errorCode on elapsed-time
     * thresholds, stage 2 draws the current step, and stage 3 finishes loading.
     */
    private static void runLoadingStage(int index) throws Exception {
        if (index == 0) {
            Viewport.loadResource("/7");
            sprites[0] = loadSprite(0, 1, false, false);
            Viewport.closeResource();

            setRedraw(true);
            errorCode = 0;
        }

        if (index == 1) {
            switch (errorCode) {
                case 0:
                    // After 2 s every remaining asset is loaded at once; errorCode is increased
                    // before and after the loads, so it goes from 0 to 2 in one call.
                    if (elapsedTime > 2000) {
                        errorCode++;
                        loadHudSprites();
                        loadEnglishStrings();
                        loadMenuSprites();
                        loadTables();
                        loadFontTable(fontHeights);
                        loadFontTable(fontAdvances);
                        errorCode++;
                        setRedraw(true);
                    }
                    break;
                case 1:
                    if (elapsedTime > 4000) {
                        errorCode++;
                        setRedraw(true);
                    }
                    break;
                case 2:
                    // After 6 s from the start the game enters state 3.
                    if (elapsedTime > 6000) {
                        enterState(3);
                        setRedraw(true);
                    }
                    break;
                default:
                    break;
            }
        }

        if (index == 2) {
            switch (errorCode) {
                case 0:
                    // Drawing is skipped unless canDraw() or isFrameReady() reports true.
                    if (!canDraw() && !isFrameReady()) {
                        break;
                    }
                    Viewport.setColor(-16474628);
                    Viewport.fillRect(0, 0, Viewport.width(), Viewport.height());

                    // Step 0 fills the screen with one color and centers frame 0 of the splash
                    // sheet.
                    sprites[0].drawFrame(Viewport.surface, 0, halfWidth, halfHeight, 0);
                    setRedraw(false);
                    break;
                case 1:
                case 2:
                    if (!canDraw() && !isFrameReady()) {
                        break;
                    }
                    Viewport.setClip(0, 0, screenWidth, screenHeight);
                    Viewport.setColor(0);
                    Viewport.fillRect(0, 0, screenWidth, screenHeight);

                    animName = getText(185);
                    sprites[2].fontIndex = 2;

                    // Later steps lay text 185 out to the screen width less 10 px and draw it
                    // centered on black.
                    levelData = sprites[2].layoutText(animName, screenWidth - 10,
                            screenHeight);
                    sprites[2].setText(animName);
                    sprites[2].drawWrapped(Viewport.surface, animName, levelData, halfWidth,
                            halfHeight, 0, 999, 3);
                    setRedraw(false);
                    break;
                default:
                    break;
            }
        }
        if (index == 3) {
            finishLoading(0);
        }
    }

    /**
     * Loads the text sheet into slot 2 and gives it the short[] in entry 1 of the resource as its
     * character data, read before the resource is closed.
     */
    private static void loadHudSprites() {
        Viewport.loadResource("/2");

        sprites[2] = loadSprite(2, 255, true, true);

        short[] charOffsets = (short[]) Viewport.readResource(1);

        sprites[2].setData(charOffsets);
        Viewport.closeResource();
    }

    private static void loadEnglishStrings() {
        Viewport.loadResource("/EN", 0);
    }

    private static void loadMenuSprites() {
        Viewport.loadResource("/7");

        // Slot numbers differ from entry numbers in the resource: entry 3 goes to slot 8, entry 5
        // to slot 11, entry 8 to slot 6.
        sprites[1] = loadSprite(1, 0, true, true);
        sprites[8] = loadSprite(3, 0, false, false);
        sprites[11] = loadSprite(5, 0, false, false);
        sprites[6] = loadSprite(8, 1, false, false);

        Viewport.closeResource();
    }
}
