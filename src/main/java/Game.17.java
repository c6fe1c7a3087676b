/**
 * Turns raw pointer coordinates into game actions and draws scrolling wrapped text for a
 * Viewport-based game, with all state held in shared static fields. Each handler reads cameraZoom
 * together with the press, drag and release coordinates. It tests them against five-entry region
 * arrays or the computed card grid, and sets highlight flags plus dirty so the next frame
 * repaints. On release it returns a small action code, or 0 when nothing fired. updateFrame may
 * switch to screen 14 before deferring to Viewport, and drawTextAligned keeps its scroll position
 * in animIndex and animNames between calls.
 */
public final class Game extends Viewport implements HudLayout, ScreenLayout {
	public static int phase;
	public static int lastTime;
	public static boolean paused = false;
	/**
	 * Fifteen shared counters; updateFrame sets entry 5 to 1 when it forces screen 14.
	 */
	public static int[] counters = new int[15];
	public static int cursorX6;
	public static int delay;
	public static boolean redrawNeeded;
	public static int focusedCardIndex;
	public static boolean hasMove;
	public static boolean canAdvance;
	public static boolean isHighlighted;
	public static boolean isFocused;
	public static Placement activeItem;
	public static boolean actionPressed;
	public static boolean bonusPending;
	public static boolean doubleStep;
	public static Player[] players;
	public static int state;
	public static int cursorX3;
	public static int currentPlayer;
	public static boolean backPressed;
	public static final int[] buttonRegionA;
	public static int[] buttonRegionB;
	static int[] buttonRegionC;
	static boolean firstPress;
	static boolean finished;
	public static boolean dragEnabled;
	public static boolean isPaintReady;
	public static int edgeX;
	public static final int[] deltaTable;
	public static boolean isInputEnabled;
	public static boolean isDebugMode;
	/**
	 * Index of the grid cell under the pointer, numbered across rows from 0, or -1 when none is
	 * targeted.
	 */
	public static int cardSpacing;
	/**
	 * Selects the three-row grid of 27 cells in handleDragSelection; false gives two rows of 19
	 * cells.
	 */
	public static boolean isCapped;
	public static boolean advanceOnPress;
	public static boolean isFull;
	public static boolean isQueued;
	public static boolean dragActive2;
	public static int bestScore2;
	public static int labelStart;
	public static int labelHeight;
	public static int iconStart;
	public static int recordSize;
	static int bufferOffset;
	public static boolean exitRequested2;
	public static boolean isHeaderShown;
	public static boolean aiTurn;
	public static int buttonIndex;
	public static int lastEvent;

	/**
	 * Box region used by checkBoxHit and checkBoxTap; boxY is its vertical centre and boxHalf half
	 * its height.
	 */
	static int boxX;
	static int boxY;
	static int boxWidth;
	static int boxHalf;

	// Touch regions, laid out as {unused, x, y, width, height}
	static final int[] paletteA;
	static final int[] paletteE;
	static final int[] downRegion;
	static final int[] leftRegion;
	static final int[] paletteH;
	static final int[] leftButtonRegion;
	static final int[] paletteJ;
	static final int[] paletteM;
	static final int[] paletteN;
	static final int[] paletteO;
	static final int[] firstArea;
	static final int[] paletteAl;
	static final int[] paletteAm;

	/**
	 * Step length and dead-zone radius used by nudgeByDrag.
	 */
	static int anchorX;
	static int anchorY;
	/**
	 * Grid geometry: left x of the first row, top y, cell width and row height.
	 */
	public static int anchorHeight;
	public static int anchorGap;
	public static int anchorOffset;
	public static int anchorScale;

	static int pressX;
	static int pressY;
	static int releaseX;
	static int releaseY;
	static int dragX;
	static int dragY;

	// Pointer event kind: 0 = drag, 1 = press, 2 = release
	public static int cameraZoom;
	static boolean isPathLooping;

	public static SpriteSheet[] sprites;
	public static boolean dirty;
	public static short[] animShorts;
	public static int animSpeed;
	public static int animDelay;
	public static int animRepeat;
	public static int animLoops;
	public static String[] animNames;
	public static int animIndex;

	/**
	 * Pointer handling for the selection grid and the three buttons around it.
	 * Returns an action code for a released target, or 0.
	 */
	private static int handleDragSelection() {
		// Drag: highlight the button under the pointer
		if (cameraZoom == 0) {
			if (isTapInside(firstArea)) {
				advanceOnPress = true;
			} else {
				advanceOnPress = false;
			}

			if (isTapInside(paletteAl)) {
				isFull = true;
			} else {
				isFull = false;
			}

			if (isTapInside(paletteAm)) {
				isQueued = true;
			} else {
				isQueued = false;
			}

			// Trigger UI redraw
			dirty = true;

		}

		// Press on a button
		if (cameraZoom == 1) {
			if (isPointInside(paletteAl)) {
				dirty = true;
				redrawNeeded = true;
				isFull = true;
				return 0;
			} else if (isPointInside(paletteAm)) {
				dirty = true;
				redrawNeeded = true;
				isQueued = true;

				return 0;

			} else if (isPointInside(firstArea)) {
				dirty = true;
				redrawNeeded = true;
				advanceOnPress = true;
				return 0;
			}
		}

		// Release on a button
		if (cameraZoom == 2) {
			if (isReleaseInside(paletteAl)) {
				dirty = true;
				redrawNeeded = true;
				clearPendingInput();
				isFull = false;
				return 2;

			}
			if (isReleaseInside(paletteAm)) {
				dirty = true;
				redrawNeeded = true;
				clearPendingInput();
				isQueued = false;
				return 18;

			}
			if (isReleaseInside(firstArea)) {
				isCapped = !isCapped;
				dirty = true;
				redrawNeeded = true;
				cardSpacing = -1;
				clearPendingInput();
				return 0;
			}

		}

		// Three rows: 10 cells, then 9, then 8.
		if (isCapped) {
			int threshold;
			int ty;
			int count;
			int firstIndex;

			// Pick the y value being probed (drag, press, or release).
			ty = cameraZoom == 0 ? dragY : (cameraZoom == 1) ? pressY : releaseY;
			threshold = anchorGap + anchorScale;

			// Cell count of the row under ty
			count = ty > threshold ? (ty > threshold + anchorScale ? 8 : 9) : 10;

			firstIndex = count == 10 ? 0 : (count == 9) ? 10 : 19;

			int seedA = count == 10 ? 0 : (count == 9) ? 1 : 2;
			// Each lower row is shifted right by half a cell per row, so the rows interlock.
			int offsetX = (seedA * anchorOffset) / 2;


			if (cameraZoom == 0) {
				Viewport.log("---------------------DRAG-----------------");
				if (dragX > anchorHeight + offsetX && dragX < (anchorHeight + offsetX + (anchorOffset * count)) && dragY > anchorGap && dragY < anchorGap + anchorScale * 3) {
					// Example: anchorHeight 20, anchorOffset 30 and row 2 give an offset of 15, so
					// x 100 yields 10 + (100 - 35) / 30 = 12.
					cardSpacing = (int) (firstIndex + (dragX - (anchorHeight + offsetX)) / anchorOffset);
					dirty = true;
					dragActive2 = true;
					return 0;
				} else {
					cardSpacing = -1;
					dirty = true;
					return 0;
				}
			}

			if (cameraZoom == 1) {
				Viewport.log("---------------------PRESS-----------------");
				if (pressX > anchorHeight + offsetX && pressX < (anchorHeight + offsetX + (anchorOffset * count)) && pressY > anchorGap && pressY < anchorGap + anchorScale * 3) {
					cardSpacing = (int) (firstIndex + (pressX - (anchorHeight + offsetX)) / anchorOffset);
					dirty = true;
					dragActive2 = true;
					return 0;
				}
			}

			if (cameraZoom == 2) {
				Viewport.log("---------------------RELEASE-----------------");
				if (releaseX > anchorHeight + offsetX && releaseX < (anchorHeight + offsetX + (anchorOffset * count)) && releaseY > anchorGap && releaseY < anchorGap + anchorScale * 3) {
					cardSpacing = (int) (firstIndex + (releaseX - (anchorHeight + offsetX)) / anchorOffset);
					dirty = true;
					dragActive2 = false;
					// Only a release over a cell reports 5; drag and press just move the
					// highlight.
					return 5;
				}
			}

		}
		// Two rows: 10 cells, then 9.
		else {
			int threshold;
			int ty;
			int count;
			int firstIndex;

			ty = cameraZoom == 0 ? dragY : (cameraZoom == 1) ? pressY : releaseY;
			threshold = anchorGap + anchorScale;

			count = ty > threshold ? 9 : 10;

			firstIndex = count == 10 ? 0 : 10;

			int seedA = count == 10 ? 0 : 1;
			int offsetX = (seedA * anchorOffset) / 2;


			if (cameraZoom == 0) {
				if (dragX > anchorHeight + offsetX && dragX < (anchorHeight + offsetX + (anchorOffset * count)) && dragY > anchorGap && dragY < anchorGap + anchorScale * 2) {
					cardSpacing = (int) (firstIndex + (dragX - (anchorHeight + offsetX)) / anchorOffset);
					dirty = true;
					// Unlike the three-row branch, this falls through to the final return 0 rather
					// than returning here.
					dragActive2 = true;
				} else {
					cardSpacing = -1;
					dirty = true;
					return 0;
				}
			}

			if (cameraZoom == 1) {
				if (pressX > anchorHeight + offsetX && pressX < (anchorHeight + offsetX + (anchorOffset * count)) && pressY > anchorGap && pressY < anchorGap + anchorScale * 2) {
					cardSpacing = (int) (firstIndex + (pressX - (anchorHeight + offsetX)) / anchorOffset);
					dirty = true;
					dragActive2 = true;
				}
			}

			if (cameraZoom == 2) {
				if (releaseX > anchorHeight + offsetX && releaseX < (anchorHeight + offsetX + (anchorOffset * count)) && releaseY > anchorGap && releaseY < anchorGap + anchorScale * 2) {
					cardSpacing = (int) (firstIndex + (releaseX - (anchorHeight + offsetX)) / anchorOffset);
					dirty = true;
					dragActive2 = false;
					return 5;
				}
			}
		}

		return 0;

	}

	/**
	 * On-screen D-pad for game movement.
	 * While dragging, sets the current player's facing from the region under the pointer.
	 * Returns the direction code of a released region, or 0.
	 */
	private static int handleDirectionPad() {
		// During an AI turn a drag returns at once, so the release checks below are skipped for
		// that event.
		if (cameraZoom == 0) {
			if (isHoldInside(leftRegion)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 4;
			}
			else if (isHoldInside(paletteH)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 1;
			}
			else if (isHoldInside(paletteE)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 3;
			}
			else if (isHoldInside(downRegion)) {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 2;
			}
			// No region matched, set neutral direction
			else {
				if (aiTurn) {
					return 0;
				} else
					players[currentPlayer].facing = 0;
			}
		}

		// The release codes differ from the facing values set above for the same region, for
		// example leftRegion sets facing 4 but returns 3.
		if (isReleaseInside(leftRegion)) {
			actionPressed = true;
			return 3;
		} else if (isReleaseInside(paletteH)) {
			actionPressed = true;
			return 4;
		} else if (isReleaseInside(paletteE)) {
			actionPressed = true;
			return 1;
		} else if (isReleaseInside(downRegion)) {
			actionPressed = true;
			return 2;

		}

		return 0;
	}

	private static int nudgeByDrag() {
		int x = (dragX - pressX);
		int y = (dragY - pressY);

		// -1 marks a missing drag position; x and y computed above are discarded in that case.
		if (dragX == -1 || dragY == -1) {
			return 0;
		}

		// No movement if drag distance is too small
		if ((x * x) + (y * y) < anchorY * anchorY) {
			return 0;
		}

		// Removes the dead zone from each axis; a zero axis gains +anchorY, which stays below one
		// step when anchorY is less than anchorX.
		x += (x > 0) ? -anchorY : anchorY;
		y += (y > 0) ? -anchorY : anchorY;

		// Determine direction: 1=up, 2=down, 3=left, 4=right
		byte direction = 0;

		// Each full step moves the press point along by one step
		int xres = x / anchorX;
		int yres = y / anchorX;

		// Moving the press point by one step makes a long drag yield one step per call instead of
		// repeating the full distance.
		if (xres < 0) {
			pressX -= anchorX;
			System.out.println("L : 3");
			direction = 3;
		}
		else if (xres > 0) {
			pressX += anchorX;
			System.out.println("R : 4");
			direction = 4;
		}

		if (yres < 0) {
			pressY -= anchorX;
			System.out.println("U : 1");
			// Vertical bits are ORed onto the horizontal code, so diagonal moves produce combined
			// values such as 4 | 1 = 5.
			direction = (byte) (direction | 1);
		}
		else if (yres > 0) {
			pressY += anchorX;
			System.out.println("D : 2");
			direction = (byte) (direction | 2);
		}

		if (direction != 0) {
			isPathLooping = true;
		}

		return direction;
	}

	private static void handleSlideTouch() {
		// Press state is evaluated first, so the drag test below can override backPressed.
		handleSlideHold();

		// Nothing to do without a drag position
		if (dragX != -1 && dragY != -1) {
			// Check if we are on the slide bar
			if (dragX >= paletteO[1] && dragX <= paletteO[1] + paletteO[3] && dragY >= paletteO[2] && dragY <= paletteO[2] + paletteO[4]) {
				// The midpoint of the bar is x + width / 2. Back is set only when both drag and
				// press are at or left of it and at least one is strictly left.
				if (dragX <= (paletteO[1] + (paletteO[3] >> 1)) && pressX <= (paletteO[1] + (paletteO[3] >> 1))) {
					if (dragX < (paletteO[1] + (paletteO[3] >> 1)) || pressX < (paletteO[1] + (paletteO[3] >> 1))) {
						backPressed = true;
					}
				} else {
					backPressed = false;
				}
				dirty = true;
				bonusPending = true;
			} else {
				// Leaving the bar while dragging clears the bonus flag.
				bonusPending = false;
				dirty = true;
			}
		}
	}

	private static void handleSlideHold() {
		// Check if we are on the slide bar
		if (pressX >= paletteO[1] && pressX <= paletteO[1] + paletteO[3] && pressY >= paletteO[2] && pressY <= paletteO[2] + paletteO[4]) {
			if (pressX <= (paletteO[1] + (paletteO[3] >> 1)) && pressY <= (paletteO[1] + (paletteO[3] >> 1))) {
				if (pressX < (paletteO[1] + (paletteO[3] >> 1)) || pressY < (paletteO[1] + (paletteO[3] >> 1))) {
					backPressed = true;
				}
			} else {
				backPressed = false;
			}
			dirty = true;
			bonusPending = true;
		}
	}

	private static boolean isSlideTapped() {
		// Check if we are on the slide bar

		if (isReleaseInside(paletteO)) {
			// A release exactly on the midpoint keeps the previous backPressed value.
			if (releaseX < (paletteO[1] + (paletteO[3] >> 1))) {
				backPressed = true;
			}

			if (releaseX > (paletteO[1] + (paletteO[3] >> 1))) {
				backPressed = false;
			}
			dirty = true;
			bonusPending = true;
			// During an AI turn, only a tap on the back half counts.
			if (aiTurn && !backPressed) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	private static boolean isPointInside(final int[] region) {
		// Length of region doesn't match
		if (region.length != 5) {
			return false;
		}
		// Strict comparisons exclude the border. Example: region {0, 10, 20, 30, 40} accepts x
		// 11..39 and y 21..59.
		if (pressX > region[1] && pressX < region[1] + region[3] && pressY > region[2] && pressY < region[2] + region[4]) {
			return true;
		}
		return false;
	}

	private static int checkBoxHit() {
		int[] r = new int[5];
		r[1] = boxX;
		// Builds a temporary region of height 2 * boxHalf centred on boxY; entry 0 stays 0 and is
		// ignored.
		r[2] = boxY - boxHalf;
		r[3] = boxWidth;
		r[4] = boxHalf + boxHalf;

		if (isPointInside(r)) {
			return 1;
		}
		return 0;
	}

	private static boolean checkBoxTap() {
		int[] r = new int[5];
		r[1] = boxX;
		r[2] = boxY - boxHalf;
		r[3] = boxWidth;
		r[4] = boxHalf + boxHalf;

		if (isReleaseInside(r)) {
			return true;
		}
		return false;
	}

	private static boolean handleSpecialButton() {
		// Highlight the button while the pointer is over it
		if (cameraZoom == 0) {

			if (isTapInside(paletteA)) {
				doubleStep = true;
			} else {
				doubleStep = false;
			}
		}

		if (cameraZoom == 1) {

			if (isPointInside(paletteA)) {
				doubleStep = true;
			} else {
				doubleStep = false;
			}
		}

		// Check button release
		if (cameraZoom == 2) {
			if (isReleaseInside(paletteA)) {
				doubleStep = false;
				return true;
			}
		}

		return false;
	}

	private static int handleLeftRightButtons() {
		// Check button regions on drag

		if (cameraZoom == 0) {
			if (isTapInside(leftButtonRegion)) {
				isHighlighted = true;
				dirty = true;
				return 0;
			} else if (isTapInside(paletteJ)) {
				isFocused = true;
				dirty = true;
				return 0;
			} else {
				isHighlighted = false;
				isFocused = false;
				dirty = true;
			}
		}

		if (cameraZoom == 1) {
			if (isPointInside(leftButtonRegion)) {
				isHighlighted = true;
				dirty = true;
				return 0;
			} else if (isPointInside(paletteJ)) {
				isFocused = true;
				dirty = true;
				return 0;
			}
		}

		// Check button releases - return action if pressed
		if (cameraZoom == 2) {
			if (isReleaseInside(leftButtonRegion)) {
				isHighlighted = false;
				return 3;
			} else if (isReleaseInside(paletteJ)) {
				isFocused = false;
				return 4;
			}
		}
		return 0;
	}

	private static int handleToggleButtons() {
		if (cameraZoom == 0) {
			// On drag, paletteM takes priority when both regions match.
			if (isTapInside(paletteM)) {
				buttonIndex = 1;
				dirty = true;

				hasMove = true;
				return 0;
			} else if (isTapInside(paletteN)) {
				buttonIndex = 2;
				dirty = true;

				canAdvance = true;
				return 0;
			} else {
				buttonIndex = 0;
				hasMove = false;
				canAdvance = false;
				dirty = true;
			}
		}

		if (cameraZoom == 1) {
			if (isPointInside(paletteM)) {
				buttonIndex = 1;
				hasMove = true;
				dirty = true;
			}
			// The press checks are independent, so if both regions contain the press, paletteN
			// wins and buttonIndex ends at 2.
			if (isPointInside(paletteN)) {
				buttonIndex = 2;
				canAdvance = true;
				dirty = true;
			}
		}

		// Check button releases - return action if pressed
		if (cameraZoom == 2) {
			if (isReleaseInside(paletteM)) {
				buttonIndex = 0;
				hasMove = false;
				return 3;
			} else if (isReleaseInside(paletteN)) {
				buttonIndex = 0;
				canAdvance = false;
				return 4;
			}
		}
		return 0;
	}

	private static int idleInput() {
		return 0;
	}

	private static int idleAction() {
		return 0;
	}

	/**
	 * Finds and sets the column closest to under the mouse cursor
	 */
	private static void selectColumnAt(final Player player) {
		// Check if any columns exist
		int columnCount;
		// Nothing is selected unless there are at least two placements.
		if ((columnCount = player.placements.count) > 1) {
			// Look closest column to touch point
			int bestColumn = -1;
			int bestDistance = ScreenLayout.screenWidth;
			int xDistance = 0;

			// Check to see if we are anywhere near the columns as a quick bailout
			if (releaseX > player.placements.get(0).posX - boxWidth && releaseX < player.placements.get(columnCount - 1).posX + boxWidth * 2) {
				// Loop through all columns and see if any are closer to the x release point
				for (int i = 0; i < player.placements.count; i++) {
					Unit placement = player.placements.get(i);
					// Skip columns that aren't above the release point
					if (placement.posY < releaseY) {
						// Placement 0 takes its absolute distance, so it can win from either side.
						// Later placements must lie left of the release and be closer.
						if (i == 0) {
							bestColumn = i;
							bestDistance = (xDistance = releaseX - placement.posX) >= 0 ? xDistance : -xDistance;
						} else if (releaseX > placement.posX && (xDistance = releaseX - placement.posX) < bestDistance) {
							bestColumn = i;
							bestDistance = xDistance;
						}
					}
				}

				// The selection is left unchanged when no candidate qualified.
				if (bestColumn != -1) {
					player.selectedColumn = bestColumn;
					Unit.tracking = true;
				}
			}
		}
	}

	public static void setRedraw(final boolean value) {
		dirty = value;
	}

	public static boolean canDraw() {
		return dirty;
	}

	private static void requestRedraw() {
		redrawNeeded = true;
		dirty = true;
		// While an exit is requested, every redraw also shows the header.
		if (exitRequested2) {
			isHeaderShown = true;
		}
	}

	private static boolean isFrameReady() {
		return Viewport.frameReady;
	}

	/**
	 * Switches to screen 14 from certain phases before the regular frame update.
	 */
	@Override
	protected final void updateFrame() {
		// Phase 15 outside state 2, phases 16 and 17, and phase 34 with no last event divert to
		// screen 14, remembering the phase in focusedCardIndex.
		if (!exitRequested2 && ((phase == 15 && state != 2) || phase == 16 || phase == 17 || (phase == 34 && lastEvent == -1))) {
			focusedCardIndex = phase;
			counters[5] = 1;
			setScreen(14);
		}

		if (exitRequested2) {
			resetCursor();
		}

		super.updateFrame();
	}

	@Override
	protected final void drawFrame() {
		super.drawFrame();
	}

	Game(final Object owner, final Object data) {
		super(owner, data);

		Viewport.setKeyMap(false, 50, 8);
		Viewport.setKeyMap(false, 52, 10);
		Viewport.setKeyMap(false, 54, 12);
		Viewport.setKeyMap(false, 56, 14);
		Viewport.setKeyMap(false, 53, 11);

		initDefaults();
		// Set after initDefaults, so the game always starts in phase 1.
		phase = 1;
	}

	final void startGame() throws Exception {
		// Flags are raised before loading so the first frame after loading repaints fully.
		dirty = true;
		redrawNeeded = true;
		loadAssets();
		updateQueuedSound();
	}

	private static void saveClip() {
		// The anim fields are reused as clip storage: animSpeed holds x, animDelay y, animRepeat
		// width and animLoops height.
		animSpeed = graphics.getClipX();
		animDelay = graphics.getClipY();
		animLoops = graphics.getClipHeight();
		animRepeat = graphics.getClipWidth();
	}

	private static void restoreClip() {
		// Must follow a saveClip call; the arguments are passed in x, y, width, height order.
		setClip(animSpeed, animDelay, animRepeat, animLoops);
	}

	private static void drawText(final String text, final int x, final int y, final int w, final int h, final int anchor) {
		drawTextAligned(text, x, y, w, h, anchor, 0);
	}

	private static void drawTextAligned(final String text, final int x, final int y, final int w, final int h, final int anchor, final int scroll) {
		// Calculate wrapped text
		animShorts = sprites[2].wrapText(text, w, 0);

		// Calculate height for text box
		int wrappedHeight = ((animShorts[0]) * (sprites[2].glyphHeight + sprites[2].lineGap));
		// Scrolling restarts once the text's top edge would pass above y - wrappedHeight.
		int hiddenHeight = y - wrappedHeight;
		int visibleHeight = y;
		// Anchor bit 2 centers vertically
		int drawY = (anchor & 2) != 0 ? (visibleHeight + (h >> 1)) : visibleHeight + (h);

		// Restart scrolling when the text changes
		if (animNames[0].compareTo(text) != 0) {

			// Start text from bottom of the window
			animIndex = drawY;
			animNames[0] = text;
		}

		// Check if it fits in visible window
		if (wrappedHeight <= h) {
			// Draw text in place
			sprites[2].drawWrapped(graphics, text, animShorts, x, y, 0, 999, anchor);
		} else {
			// Store draw area for later
			saveClip();

			// Set valid draw area
			if (anchor == 3) {
				setClip(x - w / 2 - 3, y - h / 2, w + 6, h);
			} else if (anchor == 17) {
				setClip(x - w / 2 - 3, y, w + 6, h);
			} else {
				setClip(x - 3, y, w + 6, h);
			}

			// Draw text
			sprites[2].drawWrapped(graphics, text, animShorts, x, animIndex, 0, 999, anchor);

			// Restore valid draw area
			restoreClip();

			// Increase draw offset
			animIndex -= (2 + scroll);

			// Check if it scrolled out of view
			if (animIndex < hiddenHeight) {
				// Start again from below after a short gap
				animIndex = drawY + 10;
			}
		}
	}

}
