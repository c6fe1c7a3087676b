/*
 * Turns pointer input into small integer action codes for the game's screens. Each handler picks a
 * touch point by cameraZoom and tests it against rectangles. Branch 0 logs DRAG, reads dragX and
 * dragY, and uses isPressInside. Branch 1 uses isPointInside with pressX and pressY. Branch 2 uses
 * isReleaseInside with releaseX and releaseY. A return of 0 means nothing happens, and 5 mostly
 * confirms a choice. The chosen item, cell or slot is left in shared static fields such as
 * menuSelection, cursor, capPadding, buttonRegionB, bankS and pageChoice. Handlers set dirty and
 * redrawNeeded to ask for repaints, and usually call clearPendingInput once a release is consumed.
 */
import javax.microedition.lcdui.Image;

public final class Game extends Viewport implements HudLayout, ScreenLayout {

    public static int lastKeyCode;
    public static int bonus;
    public static int stackTop;
    public static int cursor;
    /**
     * -1 means no menu item is highlighted; handleButtonDrag sets it back to -1 whenever a touch
     * lands on no item or a release is not confirmed.
     */
    public static int menuSelection = -1;
    public static final int[] cardLimits;
    public static Image backgroundImage;
    public static boolean redrawNeeded;
    public static boolean dragActive;
    public static boolean isGameRunning;
    public static boolean comboActive;
    public static boolean bonusReady2;
    static boolean hasDrawn;
    public static boolean dealRotate;
    public static boolean isChecked;
    static int gridRows;
    static int gridCols;
    /**
     * Grid cells indexed [row][col] up to gridRows by gridCols. Each hit box runs from posX and
     * posY across cellWidth and cellHeight, with exclusive bounds.
     */
    public static Unit[][] cells;
    public static int[][] cellOwners;
    public static int cellWidth, cellHeight;
    /**
     * Holds [row, col] of the grid cell last hit by the path or tap handlers, or -1, -1 after a
     * touch leaves the path grid.
     */
    public static int[] buttonRegionB;
    static boolean isPressed;
    static boolean overlayDisplayed;
    public static boolean isPaintReady;
    /**
     * Path points as [row, col] pairs. Only the first dealIndex entries are in use, and
     * edgeGrid[dealIndex - 1] is the newest point that drags are compared against.
     */
    public static int[][] edgeGrid;
    public static int dealIndex;
    public static boolean isDebugMode;
    public static int bestScore2;
    public static int bankP;
    public static int bankQ;
    public static int bankR;
    public static int bankS;
    public static int bankT;
    public static int bankV;
    public static boolean hasDoubleScore;
    static int[][][] cardCacheTable;
    static byte[][] byteGrid;
    static int[][][] cardPixelCache;
    static int bannerSide;
    static int[] indexBuffer;
    public static boolean exitRequested2;
    public static int bannerX;
    public static int capWidth;
    public static int capMargin, capPadding, capScale;
    public static int buttonIndex;
    public static int capPhase;
    public static int pageChoice;
    public static boolean hasTurns;
    public static int musicIndex;
    public static Placement[] musicTracks;
    /**
     * Hit rectangles here are read at indices 1 to 4 as x, y, width and height; this code never
     * reads index 0.
     */
    static final int[] backRect;
    static final int[] leftArrowRect;
    static final int[] rightArrowRect;
    static final int[] choiceRect;
    static final int[] selectRect;
    static final int[] venueListRect;
    static final int[] pageRect;
    static final int[] overlayRect;
    static final int[] pathGridRect;
    static final int[] tapGridRect;
    static final int[] menuItem0Rect;
    static final int[] menuItem1Rect;
    static final int[] menuItem2Rect;
    static final int[] menuItem5Rect;
    static final int[] menuItem4Rect;
    static final int[] menuItem6Rect;
    static final int[] topRect;
    static final int[] bottomRect;
    static final int[] menuItem8Rect;
    static final int[] swipeRect;
    static final int[] tabStripRect;
    static final int[] backStageRect;
    /**
     * Size the swipe gesture: a quarter of anchorY is the dead-zone radius and a quarter of
     * anchorX is one step.
     */
    static int anchorX;
    static int anchorY;
    static int pressX;
    static int pressY;
    static int releaseX;
    static int releaseY;
    static int dragX;
    static int dragY;
    /**
     * Chooses which touch point a handler tests: 0 the drag point, 1 the press point, 2 the
     * release point.
     */
    public static int cameraZoom;
    public static boolean isCameraLocked;
    public static boolean actionRequested;
    public static boolean bottomPressed;
    public static boolean dialogOpen;
    /**
     * Set once a swipe has produced movement, so handleSwipe swallows the release that ends the
     * gesture instead of taking it as a tap.
     */
    static boolean isPathLooping;
    public static boolean dirty;

    /**
     * Highlights and confirms menu items 0, 1, 2, 4, 5, 6 and 8. Returns 5 only on a release over
     * items 0 to 6 (except 3), leaving that index in menuSelection. Every other path ends by
     * resetting menuSelection to -1 and returning 0.
     */
    private static int handleButtonDrag() {
        if (cameraZoom == 0) {
            int previous = menuSelection;

            Viewport.log("-----------------------DRAG------------------------");
            if (isPressInside(menuItem0Rect)) {
                menuSelection = 0;
                // Dirty is set only when the highlight moves to another item, so a finger sliding
                // inside one item does not repaint on every move.
                if (previous != menuSelection) {
                    dirty = true;
                }
                return 0;
            }
            if (isPressInside(menuItem1Rect)) {
                menuSelection = 1;
                if (previous != menuSelection) {
                    dirty = true;
                }
                return 0;
            }
            if (isPressInside(menuItem2Rect)) {
                menuSelection = 2;
                if (previous != menuSelection) {
                    dirty = true;
                }
                return 0;
            }
            if (isPressInside(menuItem4Rect)) {
                menuSelection = 4;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            if (isPressInside(menuItem5Rect)) {
                menuSelection = 5;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            if (isPressInside(menuItem6Rect)) {
                menuSelection = 6;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            if (isPressInside(menuItem8Rect)) {
                menuSelection = 8;
                if (previous != menuSelection) {
                    dirty = true;
                }
                redrawNeeded = true;
                return 0;
            }
            // No item is under the drag point, so control falls to the tail, which clears
            // menuSelection.
            redrawNeeded = true;
        } else if (cameraZoom == 1) {
            // Unlike the drag branch, a press marks dirty even when it lands on the item already
            // highlighted.
            if (isPointInside(menuItem0Rect)) {
                menuSelection = 0;
                dirty = true;
                return 0;
            }
            if (isPointInside(menuItem1Rect)) {
                menuSelection = 1;
                dirty = true;
                return 0;
            }
            if (isPointInside(menuItem2Rect)) {
                menuSelection = 2;
                dirty = true;
                return 0;
            }
            if (isPointInside(menuItem4Rect)) {
                menuSelection = 4;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
            if (isPointInside(menuItem5Rect)) {
                menuSelection = 5;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
            if (isPointInside(menuItem6Rect)) {
                menuSelection = 6;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
            if (isPointInside(menuItem8Rect)) {
                menuSelection = 8;
                dirty = true;
                redrawNeeded = true;
                return 0;
            }
        }
        if (cameraZoom == 2) {
            Viewport.log("-----------------------RELEASE------------------------");
            if (isReleaseInside(menuItem0Rect)) {
                menuSelection = 0;
                // Release on an item plays a sound, drops queued input and returns 5, with
                // menuSelection naming the item.
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem1Rect)) {
                menuSelection = 1;
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }

            if (isReleaseInside(menuItem2Rect)) {
                menuSelection = 2;
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem4Rect)) {
                menuSelection = 4;
                playSound(0, 4, false);
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem5Rect)) {
                menuSelection = 5;
                playSound(0, 4, false);
                dirty = true;
                redrawNeeded = true;
                clearPendingInput();
                return 5;
            }
            if (isReleaseInside(menuItem6Rect)) {
                menuSelection = 6;
                playSound(0, 4, false);
                dirty = true;
                redrawNeeded = true;
                clearPendingInput();
                return 5;
            }
            // Item 8 confirms through actionRequested instead of a return code, so it falls
            // through to the reset below and returns 0.
            if (isReleaseInside(menuItem8Rect)) {
                actionRequested = true;
            }
        }
        // A -1 in either drag coordinate marks no drag point, so only a real drag off every item
        // asks for a repaint.
        if (dragX != -1 && dragY != -1) {
            dirty = true;
        }
        menuSelection = -1;
        return 0;
    }

    /**
     * Two-choice control split at the vertical middle of choiceRect: the upper half is choice 0
     * and the lower half choice 1. With y 100 and height 40 the split is at 120, so a touch at 110
     * gives cursor 0 and one at 130 gives cursor 1.
     */
    private static int handleSliderDrag() {
        if (cameraZoom == 0) {
            if (isPressInside(choiceRect)) {
                if (dragY < choiceRect[2] + choiceRect[4] / 2) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
                dirty = true;
            } else {
                // Dragging off the control clears the highlight to -1 and returns before the
                // release test.
                cursor = -1;
                dirty = true;
                return 0;
            }
        }
        if (cameraZoom == 1) {
            if (isPointInside(choiceRect)) {
                if (pressY < choiceRect[2] + choiceRect[4] / 2) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
                dirty = true;
            }
        }
        // This release test has no phase guard, so it also runs after the press and drag branches.
        if (isReleaseInside(choiceRect)) {
            if (releaseY < choiceRect[2] + choiceRect[4] / 2) {
                cursor = 0;
            } else {
                cursor = 1;
            }
            // While bannerX is 1 the upper choice is recorded in cursor but not confirmed; any
            // other release on the control returns 5.
            if (bannerX == 1 && cursor == 0) {
                return 0;
            }
            return 5;
        }
        return 0;
    }

    /**
     * Tracks the top and bottom buttons and a select area. A drag keeps dialogOpen and
     * bottomPressed equal to whether the drag point is over topRect or bottomRect, so the
     * highlight follows the finger. A press only turns them on, and a release turns them off while
     * raising isCameraLocked or actionRequested.
     */
    private static int handleTopBottom() {
        if (cameraZoom == 0) {
            // A drag over backRect returns before any flag changes, so the highlight state stays
            // as it was.
            if (isPressInside(backRect)) {
                return 0;
            }
            if (isPressInside(topRect)) {
                dialogOpen = true;
            } else {
                dialogOpen = false;
            }
            if (isPressInside(bottomRect)) {
                bottomPressed = true;
            } else {
                bottomPressed = false;
            }
            dirty = true;
        }

        if (cameraZoom == 1) {
            if (isPointInside(backRect)) {
                return 0;
            }
            if (isPointInside(topRect)) {
                dialogOpen = true;
                dirty = true;
            }
            if (isPointInside(bottomRect)) {
                bottomPressed = true;
                dirty = true;
            }
        }
        if (cameraZoom == 2) {
            if (isReleaseInside(selectRect)) {
                // capWidth is copied into capPhase and accepted only in 0 to 5. Outside that range
                // the release falls through to the button checks and returns 0.
                capPhase = capWidth;
                if (capPhase >= 0 && capPhase <= 5) {
                    return 5;
                }
            }
            if (isReleaseInside(topRect)) {
                dialogOpen = false;
                isCameraLocked = true;
            }
            if (isReleaseInside(bottomRect)) {
                bottomPressed = false;
                actionRequested = true;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same top and bottom button tracking as handleTopBottom, plus a venue strip of five equal
     * bands where a second tap on the same band confirms. capPadding is the band under the finger
     * offset by capMargin. capScale remembers the last released band.
     */
    private static int handleVenueSlider() {
        if (cameraZoom == 0) {
            if (isPressInside(backRect)) {
                return 0;
            }
            if (isPressInside(topRect)) {
                dialogOpen = true;
            } else {
                dialogOpen = false;
            }
            if (isPressInside(bottomRect)) {
                bottomPressed = true;
            } else {
                bottomPressed = false;
            }
            dirty = true;
        }
        if (cameraZoom == 1) {
            // A press clears any pending redraw request before the button checks.
            redrawNeeded = false;
            if (isPointInside(backRect)) {
                return 0;
            }
            if (isPointInside(topRect)) {
                dialogOpen = true;
                dirty = true;
            }
            if (isPointInside(bottomRect)) {
                bottomPressed = true;
                dirty = true;
            }
        }
        // Second drag branch maps the drag X onto a band. It repeats the back check, so a drag
        // over backRect still leaves early.
        if (cameraZoom == 0) {
            if (isPressInside(backRect)) {
                return 0;
            }
            dirty = true;
            if (isPressInside(venueListRect)) {
                // The strip is cut into fifths from its x. With x 0 and width 200 the cut points
                // are 40, 80, 120 and 160, so X 130 gives capMargin + 3. An X at or past 200
                // leaves capPadding unchanged.
                if (dragX < venueListRect[1] + venueListRect[3] / 5) {
                    capPadding = capMargin;
                } else if (dragX < venueListRect[1] + 2 * venueListRect[3] / 5) {
                    capPadding = capMargin + 1;
                } else if (dragX < venueListRect[1] + 3 * venueListRect[3] / 5) {
                    capPadding = capMargin + 2;
                } else if (dragX < venueListRect[1] + 4 * venueListRect[3] / 5) {
                    capPadding = capMargin + 3;
                } else if (dragX < venueListRect[1] + venueListRect[3]) {
                    capPadding = capMargin + 4;
                }
            }

        }
        if (isReleaseInside(venueListRect)) {
            // backRect takes priority over a band when it lies inside the strip.
            if (isReleaseInside(backRect)) {
                return 0;
            }
            redrawNeeded = false;
            dirty = true;
            if (releaseX < venueListRect[1] + venueListRect[3] / 5) {
                capPadding = capMargin;
            } else if (releaseX < venueListRect[1] + 2 * venueListRect[3] / 5) {
                capPadding = capMargin + 1;
            } else if (releaseX < venueListRect[1] + 3 * venueListRect[3] / 5) {
                capPadding = capMargin + 2;
            } else if (releaseX < venueListRect[1] + 4 * venueListRect[3] / 5) {
                capPadding = capMargin + 3;
            } else if (releaseX < venueListRect[1] + venueListRect[3]) {
                capPadding = capMargin + 4;
            }
            Viewport.log("   touch venue    : " + capPadding + "    " + capScale);
            // A first release on a band only arms capScale. Releasing again on the same band
            // confirms with 5 and disarms by setting capScale to -1.
            if (capPadding == capScale) {
                capScale = -1;
                clearPendingInput();
                return 5;
            }
            capScale = capPadding;
            clearPendingInput();
        }
        // Releases on the top or bottom buttons close their highlight and raise isCameraLocked or
        // actionRequested, then the method returns 0.
        if (isReleaseInside(topRect)) {
            dialogOpen = false;
            dirty = true;
            isCameraLocked = true;
        } else if (isReleaseInside(bottomRect)) {
            bottomPressed = false;
            dirty = true;
            actionRequested = true;
        }
        clearPendingInput();
        return 0;
    }

    /**
     * Handles a stage screen with a swipe area, a five-tab strip, a slot grid of two rows by three
     * columns, a back-stage split and a bottom button. Drags over swipeRect become left and right
     * step codes 3 and 4. Releases choose a tab (2), a side (6), a slot (0 or 5) or the bottom
     * action. Returns 0 at once while exitRequested2 is set.
     */
    private static int handleSwipe() {
        if (exitRequested2) {
            return 0;
        }
        if (cameraZoom == 0) {
            if (isPressInside(bottomRect)) {
                // hasDoubleScore mirrors whether the finger is over the bottom button.
                hasDoubleScore = true;
            } else {
                hasDoubleScore = false;
            }
            if (isPressInside(swipeRect)) {

                int dx = dragX - pressX;
                int dy = dragY - pressY;

                // A -1 coordinate means there is no drag point yet, so no step is measured.
                if (dragX == -1 || dragY == -1) {
                    return 0;
                }

                // Dead zone: the squared distance is compared with (anchorY / 4 * anchorY) / 4.
                // For anchorY 40 that is 100, a 10 pixel radius, and shorter moves do nothing.
                if (dx * dx + dy * dy < anchorY / 4 * anchorY / 4) {
                    return 0;
                } else {
                    // Both deltas are pulled toward zero by the dead-zone size, so steps count
                    // from the edge of the dead zone. anchorX must be at least 4, or the step
                    // division below divides by zero.
                    dx += (dx > 0 ? -anchorY / 4 : anchorY / 4);
                    dy += (dy > 0 ? -anchorY / 4 : anchorY / 4);

                    // Example with anchorY 40 and anchorX 80: dx 35 becomes 25, and 25 / 20 gives
                    // one step right, returning 4.
                    int stepX = dx / (anchorX / 4);
                    int stepY = dy / (anchorX / 4);

                    int direction = 0;
                    if (stepX < 0) {
                        // Moving the press origin by one step lets a continued drag yield another
                        // step once the finger travels a further step. Horizontal movement wins;
                        // vertical movement returns no direction but still marks the gesture.
                        pressX -= anchorX / 4;
                        direction = 3;
                        System.out.println("L : 3");
                    } else if (stepX > 0) {
                        pressX += anchorX / 4;
                        direction = 4;
                        System.out.println("R : 4");
                    } else if (stepY != 0) {
                        isPathLooping = true;
                    }
                    if (direction != 0) {
                        isPathLooping = true;
                    }
                    return direction;
                }
            }
            dirty = true;
        }

        if (cameraZoom == 1) {
            if (isPointInside(bottomRect)) {
                hasDoubleScore = true;
                dirty = true;
            }
        }

        if (cameraZoom == 2) {
            // The release that ends a swipe is consumed here, so it is not also read as a tap on a
            // slot or tab.
            if (isPathLooping) {
                isPathLooping = false;
                clearPendingInput();
                return 0;
            }

            if (isReleaseInside(backStageRect)) {
                // The lower half of backStageRect selects side 1 and the upper half side 0; either
                // way the method returns 6.
                if (releaseY > backStageRect[2] + backStageRect[4] / 2) {
                    bannerSide = 1;
                } else {
                    bannerSide = 0;
                }
                clearPendingInput();
                return 6;
            }

            if (isReleaseInside(tabStripRect)) {
                // Finds the tab under releaseX among five equal tabs. i stops at the first
                // boundary past releaseX and is capped at 5, so bankP is 0 to 4. With x 0 and
                // width 250, X 120 passes 50 and 100 and stops at 150, giving bankP 2.
                int i = 1;
                while (i < 6) {
                    int edge = tabStripRect[1] + i * tabStripRect[3] / 5;
                    if (releaseX < edge) {
                        break;
                    } else {
                        if (i == 5) {
                            break;
                        }
                        i++;
                    }
                }
                bankP = i - 1;
                clearPendingInput();
                // Switching tab resets bankV, bankR and bankS, then counts stages over that tab's
                // range; tab 3 spans 3 to 6 and tab 4 uses 7.
                bankV = 0;
                bankR = 0;
                bankS = 0;
                switch (bankP) {
                    case 0:
                        bankT = collectVisibleStages(bannerSide, 0, 0);
                        break;
                    case 1:
                        bankT = collectVisibleStages(bannerSide, 1, 1);
                        break;
                    case 2:
                        bankT = collectVisibleStages(bannerSide, 2, 2);
                        break;
                    case 3:
                        bankT = collectVisibleStages(bannerSide, 3, 6);
                        break;
                    case 4:
                        bankT = collectVisibleStages(bannerSide, 7, 7);
                        break;
                    default:
                        break;
                }
                bankQ = cardIndexFor(bankP);
                // Scans entries in indexBuffer order for the first one whose byteGrid flag is 1,
                // and copies its two cardCacheTable values into cardPixelCache[0][bankQ] as
                // current slot bankS. If none is flagged, bankS stays 0 and the cache is
                // untouched. indexBuffer must hold at least byteGrid[bankQ].length valid indices.
                int j = 0;
                while (j < byteGrid[bankQ].length) {
                    if (byteGrid[bankQ][indexBuffer[j]] == 1) {
                        cardPixelCache[0][bankQ][0] = cardCacheTable[bankQ][indexBuffer[j]][0];
                        cardPixelCache[0][bankQ][1] = cardCacheTable[bankQ][indexBuffer[j]][1];
                        bankS = j;
                        break;
                    } else {
                        j++;
                    }
                }
                dirty = true;
                return 2;
            }

            if (isReleaseInside(swipeRect)) {
                int topRow = 1;
                int slotOffset = 0;
                int spare = 0;

                bankS = bankR;
                // topRow is 1 for the upper half. Slots are numbered down each column (left 0 and
                // 1, middle 2 and 3, right 4 and 5) and added to the base bankR.
                if (releaseY > swipeRect[2] + swipeRect[4] / 2) {
                    topRow = 0;
                }
                if (releaseX < swipeRect[1] + swipeRect[3] / 3) {
                    if (topRow == 0) {
                        slotOffset = 1;
                    } else {
                        slotOffset = 0;
                    }
                } else if (releaseX < swipeRect[1] + 2 * swipeRect[3] / 3) {
                    if (topRow != 0) {
                        slotOffset = 2;
                    } else {
                        slotOffset = 3;
                    }
                } else if (topRow != 0) {
                    slotOffset = 4;
                } else {
                    slotOffset = 5;
                }

                bankS += slotOffset;
                bankQ = cardIndexFor(bankP);
                dirty = true;
                // A release in the lower part of either row confirms with 5, from five pixels
                // above its quarter or three-quarter mark to the row's end. With y 0 and height 80
                // those spans are 15 to 40 and 55 to 80. Elsewhere the slot is only previewed by
                // copying its cached values.
                if (((releaseY >= swipeRect[2] + (swipeRect[4] >> 2) - 5) && (releaseY <= swipeRect[2] + (swipeRect[4] >> 1)))
                        || ((releaseY >= swipeRect[2] + ((swipeRect[4] >> 2) + (swipeRect[4] >> 1)) - 5) && (releaseY <= swipeRect[2] + (swipeRect[4])))) {
                    clearPendingInput();
                    return 5;
                }

                clearPendingInput();
                cardPixelCache[0][bankQ][0] = cardCacheTable[bankQ][indexBuffer[bankS]][0];
                cardPixelCache[0][bankQ][1] = cardCacheTable[bankQ][indexBuffer[bankS]][1];
                setSoftKeys(15, -1);
                clearPendingInput();
                return 0;
            }


            // A release on the bottom button clears its highlight and raises actionRequested.
            if (isReleaseInside(bottomRect)) {
                actionRequested = true;
                hasDoubleScore = false;
                dirty = true;
            }
        }
        return 0;
    }

    /**
     * Chooses among placed music tracks on a page. A release strictly inside overlayRect sets
     * pageChoice to musicIndex, one past the last track index scanned. A release on a track's
     * placed unit sets pageChoice to that track. Both return 5, and hasTurns mirrors whether the
     * finger is over overlayRect.
     */
    private static int handleOverlay() {
        if (cameraZoom == 0) {
            if (isPressInside(overlayRect)) {
                hasTurns = true;
            } else {
                hasTurns = false;
            }
            dirty = true;
        }
        if (cameraZoom == 1) {
            if (isPointInside(overlayRect)) {
                dirty = true;
                hasTurns = true;
            }
        }
        if (cameraZoom == 2) {
            if (isReleaseInside(pageRect)) {
                // overlayRect is tested first, so it wins over any unit beneath it; its bounds are
                // exclusive on all sides.
                if (releaseX > overlayRect[1] && releaseX < overlayRect[1] + overlayRect[3] && releaseY > overlayRect[2] && releaseY < overlayRect[2] + overlayRect[4]) {
                    hasTurns = false;
                    pageChoice = musicIndex;
                    return 5;
                } else {
                    for (int i = 0; i < musicIndex; i++) {
                        Unit unit;
                        // Tracks with no placed unit are skipped. Hit boxes span Unit.cellWidth
                        // and Unit.cellHeight from the unit's posX and posY.
                        if ((unit = musicTracks[i].placedUnit) != null) {
                            if (releaseX < unit.posX + Unit.cellWidth && releaseX > unit.posX && releaseY < unit.posY + Unit.cellHeight && releaseY > unit.posY) {
                                pageChoice = i;
                                return 5;
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Builds a path across the cell grid. A press on a cell starts a new path, a drag reports
     * where the touched cell lies relative to the newest point, and a release on a cell confirms
     * with 5. A drag or release that leaves pathGridRect clears buttonRegionB to -1, -1 and
     * returns 7.
     */
    private static int handleUnoPath() {
        if (cameraZoom == 0) {
            // Drags are ignored until painting is ready and the path has at least one point, since
            // edgeGrid[dealIndex - 1] is read below.
            if (!isPaintReady || dealIndex < 1) {
                return 0;
            }
            if (!isPressInside(pathGridRect)) {
                buttonRegionB[0] = -1;
                buttonRegionB[1] = -1;
                redrawNeeded = true;
                clearPendingInput();
                return 7;
            }
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    // Cell bounds are exclusive, so a point on a shared edge matches no cell and
                    // the method returns 0 without updating buttonRegionB.
                    if (dragX > cells[row][col].posX
                            && dragX < cells[row][col].posX + cellWidth && dragY > cells[row][col].posY
                            && dragY < cells[row][col].posY + cellHeight) {
                        buttonRegionB[0] = row;
                        buttonRegionB[1] = col;
                        dirty = true;
                        Viewport.log("drag uno path -----------------------------" + row + "   " + col);
                        // The code returned depends on which neighbour of the newest point the
                        // dragged cell is. Same row: 2 if the point is one column right, 1 if one
                        // column left. Same column: 4 if the point is one row below, 3 if one row
                        // above. Diagonals give 15, 7, 9 and 13. With newest point (2, 3), a drag
                        // over (2, 2) returns 2; the same cell or any farther cell returns 0.
                        if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0]) {
                            if (edgeGrid[dealIndex - 1][1] == buttonRegionB[1] + 1) {
                                return 2;
                            } else if (edgeGrid[dealIndex - 1][1] == buttonRegionB[1] - 1) {
                                return 1;
                            }
                        } else if (edgeGrid[dealIndex - 1][1] == buttonRegionB[1]) {
                            if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] + 1) {
                                return 4;
                            } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] - 1) {
                                return 3;
                            }
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] + 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] + 1) {
                            return 15;
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] - 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] - 1) {
                            return 7;
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] + 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] - 1) {
                            return 9;
                        } else if (edgeGrid[dealIndex - 1][0] == buttonRegionB[0] - 1 && edgeGrid[dealIndex - 1][1] == buttonRegionB[1] + 1) {
                            return 13;
                        }
                        return 0;
                    }
                }
            }
        }
        if (cameraZoom == 1) {
            if (isPointInside(pathGridRect)) {
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < gridCols; col++) {
                        if (pressX > cells[row][col].posX
                                && pressX < cells[row][col].posX + cellWidth && pressY > cells[row][col].posY
                                && pressY < cells[row][col].posY + cellHeight) {
                            buttonRegionB[0] = row;
                            buttonRegionB[1] = col;
                            Viewport.log("release uno path -----------------------------" + row + "   " + col);
                            redrawNeeded = true;
                            isDebugMode = true;
                            // Clearing isPaintReady makes the drag branch ignore moves until it is
                            // set true again.
                            isPaintReady = false;
                            // clear the path drawn so far
                            for (int step = 0; step < dealIndex; step++) {
                                cellOwners[edgeGrid[step][0]][edgeGrid[step][1]] = 0;
                            }
                            // edgeGrid gets one slot per grid cell, the longest path that visits
                            // each cell once.
                            dealIndex = 0;
                            edgeGrid = new int[gridRows * gridCols][2];
                            clearPendingInput();
                            return 5;
                        }
                    }
                }
            }
            return 0;
        }
        if (cameraZoom == 2) {
            if (!isReleaseInside(pathGridRect)) {

                buttonRegionB[0] = -1;
                buttonRegionB[1] = -1;
                redrawNeeded = true;
                clearPendingInput();
                return 7;
            } else {
                Viewport.log("release uno path -----------------------------");
                if (isReleaseInside(pathGridRect)) {
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            if (releaseX > cells[row][col].posX
                                    && releaseX < cells[row][col].posX + cellWidth && releaseY > cells[row][col].posY
                                    && releaseY < cells[row][col].posY + cellHeight) {
                                buttonRegionB[0] = row;
                                buttonRegionB[1] = col;
                                Viewport.log("release uno path -----------------------------" + row + "   " + col);
                                redrawNeeded = true;
                                isDebugMode = true;
                                clearPendingInput();
                                return 5;
                            }
                        }
                    }

                    // A release inside the rectangle but on no cell, such as on a shared edge, is
                    // treated like a release outside it.
                    buttonRegionB[0] = -1;
                    buttonRegionB[1] = -1;
                    redrawNeeded = true;
                    clearPendingInput();
                    return 7;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns 5 when a release inside tapGridRect, with isPressed false, lands on a cell, leaving
     * that cell in buttonRegionB. Otherwise it returns 0 and leaves buttonRegionB alone. Unlike
     * the other handlers it checks no phase.
     */
    private static int handleUnoTap() {
        if (isReleaseInside(tapGridRect)) {
            if (!isPressed) {
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < gridCols; col++) {

                        if (releaseX > cells[row][col].posX
                                && releaseX < cells[row][col].posX + cellWidth && releaseY > cells[row][col].posY
                                && releaseY < cells[row][col].posY + cellHeight) {

                            buttonRegionB[0] = row;
                            buttonRegionB[1] = col;
                            return 5;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Left and right arrows: a press highlights through buttonIndex 1 or 2, and a release returns
     * 1 or 2. Ignored entirely while bonus is 11 and lastKeyCode is 14.
     */
    private static int handleArrows() {
        if (bonus == 11 && lastKeyCode == 14) {
            return 0;
        }

        if (isPointInside(leftArrowRect)) {
            buttonIndex = 1;
            dirty = true;
        }
        // Right is tested after left for the highlight but left is tested first for the release,
        // so where the rectangles overlap the right arrow wins the highlight and the left wins the
        // release.
        if (isPointInside(rightArrowRect)) {
            buttonIndex = 2;
            dirty = true;
        }
        if (isReleaseInside(leftArrowRect)) {
            clearPendingInput();
            return 1;
        }
        if (isReleaseInside(rightArrowRect)) {
            clearPendingInput();
            return 2;
        }
        return 0;
    }

}
