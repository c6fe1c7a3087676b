/*
 * Runs one round of a four-seat, turn-based card table held entirely in static state. stepPlayer
 * picks or waits for a seat's move, and applyMove places the chosen unit and, depending on its
 * type, flips the turn direction, marks the next seat, or grows the running animationStep offset
 * through advanceTrack. nextPlayerFrom and previousPlayerFrom walk the seats in the current
 * direction and skip any seat whose status is 2. updateSetupPhase, updateSelection and
 * updateScreen advance per-frame UI steps driven by step fields and frame counters, and drawBoard
 * picks a clip rectangle before repainting. Because all of these share static fields,
 * currentPlayer, clockwise, players, boards and currentTrack must be set before any of them run.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends Viewport implements HudLayout, ScreenLayout
{
	public static boolean paused = false;
	public static boolean initialized;
	public static boolean animating;
	public static boolean dirty;
	public static Sprite bottomPanel;
	public static Sprite activeGroup;
    public static SpriteSheet[] sprites;
    public static int bonusCount;
    public static int animFrame;
    public static boolean aiTurn;
	public static Placement currentTrack;
	public static Placement[] boards;
	public static Sprite arrowSprite;
	public static Sprite countdownSprite;
    public static boolean redrawNeeded;
    public static int frame;
	static String nameA;
	public static boolean isHuman;
	static int announceX;
    public static Player[] players;
    public static Sprite confirmMenu;
    /**
     * Step of updateSelection: 0 shows the result animation and waits for a key, 1 waits for the
     * key that settles bets or opens a dialog.
     */
    public static int resultStep;
	public static boolean finished;
	/**
	 * Turn direction used by nextPlayerFrom and previousPlayerFrom; applyMove inverts it for unit
	 * type 10.
	 */
	public static boolean clockwise;
	public static Sprite pauseMenu;
	public static boolean isGameRunning;
	public static boolean advanceOnPress;
	public static boolean comboActive;
	public static boolean bonusPending;
	public static Unit activeTrick;
	public static boolean isLooping;
    public static boolean discardPending;
	public static boolean backPressed;
	public static boolean isConfirmDialog;
	public static Placement activeItem;
	public static int bestScore2;
	/**
	 * Running offset that grows with consecutive type 12 or 14 heads on the track; applyMove adds
	 * it to the base bet (2 or 4) given to the next seat, and resetOffset sets it back to 0.
	 */
	public static int animationStep;
	/**
	 * Mask passed to isKeyPressed by updateSelection to decide whether its step may advance.
	 */
	static final int[] keyMask;
	public static Sprite helpButton;
	static String announceText;
	public static Sprite hintView;
	public static int delay;
	public static Player currentItem;
    /**
     * Type of the unit placed last; stepPlayer's findCell call matches the next seat's cell
     * against this and cursorY2.
     */
    public static int cursorX3;
	/**
	 * Alternates state 1 repaints in drawBoard between the narrow hit-box clip and one full-screen
	 * redraw after a lock-box or full-clip frame.
	 */
	static boolean hasDrawn;
	/**
	 * Width and height of the last sprite 11 frame drawn by drawScreenSprite, filled in by
	 * getSpriteBounds.
	 */
	public static int[] bounds;
	static int announceY;
	public static int frameCounter;
	public static int iconStart;
	public static int cardsLeft;
	public static int maxItems;
	public static Graphics graphics;
	static int colIndex;
	public static int[] scoreTable;
	public static short[] levelData;
	public static boolean inputReady;
	public static boolean doubleStep;
	public static int state;
	/**
	 * Side of the unit placed last; during setup it also carries the chosen colour, 1 to 4, used
	 * to select countdown frames and texts.
	 */
	public static int cursorY2;
	/**
	 * Seat whose turn it is, an index 0 to 3 into players and boards.
	 */
	public static int currentPlayer;
	public static boolean soundEnabled;
	public static int saveSeed;
	/**
	 * Setup sub-step run by updateSetupPhase while state is 4: 0 shows the intro, 1 chooses a
	 * colour, 2 plays the countdown.
	 */
	public static int setupStep;
	public static int setupTimer;
	public static Sprite menuHint;
	/**
	 * Frames left before a chosen colour is committed; a key choice sets it to 20 and the setup
	 * step counts it down.
	 */
	public static int choiceDelay;
	public static boolean choiceEnabled;
	static int cursorColumn;
	/**
	 * Frame count for announceText; updateScreen clears the text when this reaches 10.
	 */
	static int cursorRow;
	/**
	 * Frame count for hintText; the hint is cleared after 7 frames.
	 */
	static int dragStartX;
	/**
	 * Frame count for the nameA banner, which is drawn while below 10 and cleared at 10.
	 */
	static int dragStartY;
	static String bottomText;
	static String hintText;
	static int hintX;
	static int hintY;
	public static boolean dealRotate;
	static int[] cardXPositions;
	static int[] roundScores;
	static int[] totalScores;
	public static boolean skipPrompts;
	/**
	 * Seats whose cardXPositions entry exceeds this get status 2 once betting is done, so turn
	 * order skips them from then on.
	 */
	static int threshold;
	static int roundLimit;
	static int lastResult;
	static boolean vibrationOn;
	public static boolean menuOpen;
	public static int inputTimer;
	public static int redrawCount;
	static int boxX;
	static int boxY;
	
	
	/**
	 * Returns true when the seat has acted this tick and false when it must wait. A pendingCell of
	 * -1 means no cell is chosen yet, so the cell matching the last placed type and side is looked
	 * up. A cell that is found is kept across calls while its unit is still moving.
	 */
	private static boolean stepPlayer(Player unit) {
		if (unit.pendingCell == -1)
			unit.pendingCell = unit.findCell(cursorX3, cursorY2);
		if (unit.pendingCell >= 0) {
			if (unit.placement.unitAt(unit.pendingCell).moving)
				return false;
			applyMove(unit,
					unit.placement.unitAt(unit.pendingCell));
			unit.pendingCell = -1;
			// With exactly one unit left and the seat not skipped, a roll decides between a double
			// request and a hit. For example, with callChance 30, a roll of 45 sets wantsDouble
			// and pending state 5, while a roll of 12 calls hit().
			if (unit.placement.count == 1 && !unit.skipped) {
				if (Viewport.randomInt(0, 100) >= Player.callChance[unit.level]
						&& !skipPrompts) {
					unit.wantsDouble = true;
					setPendingState(5);
				} else
					unit.hit();
			}
			return true;
		}
		// No matching cell was found, so the seat adds 1 to its bet and, unless a confirm dialog
		// is open, draws by hand.
		unit.addBet(1);
		if (isConfirmDialog)
			return true;
		unit.setHand(cursorX3, cursorY2);
		// While waitTicks is positive, the seat only waits; deal runs on a later call once it
		// reaches 0.
		if (unit.waitTicks > 0)
			return false;
		unit.deal();
		return true;
	}

	/**
	 * Every branch stores the unit's type and side in cursorX3 and cursorY2 before placeUnit, so
	 * the next seat's stepPlayer looks for a matching cell. Afterwards, placement.count is 0 when
	 * the seat has just emptied its hand, and that case is handled separately.
	 */
	private static void applyMove(Player parent, Unit unit) {
		int kind = unit.type;
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			// For plain types 0 to 9, isBusted is only called when units remain, and its result is
			// not used here.
			if (parent.placement.count != 0)
				isBusted(currentPlayer);
			break;
		case 10:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (!isBusted(currentPlayer)
					&& parent.placement.count != 0) {
				// The direction is reversed before nextPlayerIndex is read again, so the seat
				// marked ended and the seat checked against 0 are the neighbours in the new
				// direction.
				clockwise = !clockwise;
				if (canSplit() || countFinished() == 2)
					players[nextPlayerIndex()].ended = true;
				// Frame 8 plays once; drawBoard waits for it to finish before showing the
				// direction frame again.
				activeGroup.setFrame(8, 1);
			}
			if (nextPlayerIndex() == 0) {
				initialized = true;
				return;
			}
			break;
		case 11:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (!isBusted(currentPlayer)
					&& parent.placement.count != 0) {
				players[nextPlayerIndex()].ended = true;
				return;
			}
			break;
		case 12:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			// Type 12 first clears the current seat's doubled flag. When the hand is now empty,
			// the next seat gets a bet of animationStep + 2: with animationStep 4 that is 6.
			players[currentPlayer].doubled = false;
			if (parent.placement.count == 0) {
				players[nextPlayerIndex()]
						.addBet(animationStep + 2);
				players[nextPlayerIndex()].deal();
				break;
			}
			// A bust only grows the offset when a card stack exists; the next seat is not doubled
			// in that case.
			if (isBusted(currentPlayer)) {
				if (hasCardStack())
					advanceTrack(currentTrack, false);
				break;
			}
			// Not busted: the next seat is doubled and dealt, and the offset grows for the next
			// type 12 or 14 placement.
			players[nextPlayerIndex()].doubled = true;
			players[nextPlayerIndex()].deal();
			advanceTrack(currentTrack, false);
			return;
		case 13:
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (!isBusted(currentPlayer)
					&& parent.placement.count != 0)
				setPendingState(4);
			break;
		case 14:
			// first unit on the track with a positive side
			Unit u = currentTrack.head;
			// The side is read before placeUnit changes the placement, so cashCheck reflects
			// whether that side fitted the seat's placement beforehand.
			while (u != null && u.side <= 0)
				u = u.neighbor;
			parent.cashCheck = !parent.placement.fits(u.side, 0, false);
			cursorX3 = unit.type;
			cursorY2 = unit.side;
			parent.placeUnit(unit);
			if (parent.placement.count != 0) {
				if (isBusted(currentPlayer)) {
					if (hasCardStack())
						advanceTrack(currentTrack, false);
					break;
				}
				setPendingState(4);
				players[nextPlayerIndex()].surrendered = true;
				players[nextPlayerIndex()].setHand(14, -1);
			} else
				players[nextPlayerIndex()].addBet(animationStep + 4);
			break;
		}
	}

	
	/**
	 * The parameter named state shadows the static field state, so state.head here is the head of
	 * the given placement. A head that is missing or not type 12 or 14 resets the offset to 0;
	 * type 12 adds 2, and type 14 adds 6 or 4 depending on over21. For example, two type 12 heads
	 * in a row take it from 0 to 2 to 4.
	 */
	private static void advanceTrack(Placement state, boolean over21) {
		if (state.head == null) {
			resetOffset();
			return;
		}
		if (state.head.type != 12
				&& state.head.type != 14) {
			resetOffset();
			return;
		}
		if (state.head.type == 12)
			animationStep += 2;
		else if (over21)
			animationStep += 6;
		else
			animationStep += 4;
	}

	private static void reduceOffset(int index) {
		animationStep -= index;
	}

	private static void resetOffset() {
		animationStep = 0;
	}

	/**
	 * Moves one seat in the current direction, where adding 3 modulo 4 steps backwards, so seat 0
	 * counter-clockwise gives 3. Seats with status 2 are passed over by recursion: from seat 1
	 * clockwise with seat 2 at status 2, the result is 3. At least one other seat must have a
	 * status other than 2 for the recursion to stop.
	 */
	public static int nextPlayerFrom(int playerIndex) {
		int nextPlayer = 0;

		if (clockwise)
			nextPlayer = (playerIndex + 1) % 4;
		else
			nextPlayer = (playerIndex + 4 - 1) % 4;
		
		if (players[nextPlayer].status == 2)
			nextPlayer = nextPlayerFrom(nextPlayer);

		return nextPlayer;
	}

	public static int nextPlayerIndex() {
		return nextPlayerFrom(currentPlayer);
	}
	
	/**
	 * Mirror of nextPlayerFrom: it steps against the current direction and also skips seats with
	 * status 2.
	 */
	private static int previousPlayerFrom(int playerIndex) {
		int prevPlayer = 0;

		if (!clockwise)
			prevPlayer = (playerIndex + 1) % 4;
		else
			prevPlayer = (playerIndex + 4 - 1) % 4;
		
		if (players[prevPlayer].status == 2)
			prevPlayer = previousPlayerFrom(prevPlayer);

		return prevPlayer;
	}
	
	public static int previousPlayerIndex() {
		return previousPlayerFrom(currentPlayer);
	}
	
	/**
	 * Calls Placement.step on currentTrack until its head has no neighbor; currentTrack.head must
	 * not be null when this starts.
	 */
	public static void runTrack() {
		while (currentTrack.head.neighbor != null)
			Placement.step(currentTrack, 0, activeItem, 0);
	}

	private static void updateSetupPhase() {
		switch (setupStep) {
		case 0:
			updateSetupInput();
			if (players[currentPlayer].chosenColor == 0) {
				sprites[15].drawFrame(Viewport.screenGraphics, 0, halfWidth, halfHeight, 0);
			} else {
				sprites[15].drawFrame(Viewport.screenGraphics, 0, halfWidth, halfHeight, 0);
				sprites[15].drawFrame(Viewport.screenGraphics, players[currentPlayer].chosenColor,
						halfWidth, halfHeight, 0);
			}
			Viewport.setClip(0, 0, screenWidth, screenHeight);
			sprites[5].setPalette(3);
			drawPanelText(Viewport.screenGraphics, 2, getText(220), 215,
					halfWidth, halfHeight - 7, 3);
			// The post-increment compares 0 through 10, so the intro lasts 11 calls before moving
			// to step 1.
			if (setupTimer++ >= 10) {
				setupStep = 1;
				setRedraw(true);
				setupTimer = 0;
				return;
			}
			break;
		case 1:
			// Only a seat with status 0 picks its colour from input; any other seat takes its
			// preset colour or a random one straight away.
			if (players[currentPlayer].status == 0) {
				if (players[currentPlayer].chosenColor == 0) {
					if (aiTurn) {
						menuHint.setFrame(10, -1);
						menuHint.update();
						menuHint.animate(panelBottom);
					} else {
						sprites[15].drawFrame(Viewport.screenGraphics, 0, halfWidth, halfHeight, 0);
					}
					confirmMenu.setFrame(5, -1);
				} else {
					sprites[15].drawFrame(Viewport.screenGraphics, 0, halfWidth, halfHeight, 0);
					confirmMenu.setFrame(6 + players[currentPlayer].chosenColor - 1, -1);
				}
				confirmMenu.update();
				confirmMenu.animate(panelBottom);
				int keys = pressedKeys() | heldKeys();
				if (choiceEnabled && inputReady) {
					// Each key value maps to one colour, 3, 1, 2 or 4. While aiTurn is set, only
					// the mapping to colour 1 is accepted and the others return early.
					if (keys == 8 || keys == 1) {
						if (aiTurn)
							return;
						players[currentPlayer].chosenColor = 3;
						choiceDelay = 20;
					} else if (keys == 12 || keys == 4) {
						players[currentPlayer].chosenColor = 1;
						choiceDelay = 20;
					} else if (keys == 14 || keys == 2) {
						if (aiTurn)
							return;
						players[currentPlayer].chosenColor = 2;
						choiceDelay = 20;
					} else if (keys == 10 || keys == 3) {
						if (aiTurn)
							return;
						players[currentPlayer].chosenColor = 4;
						choiceDelay = 20;
					}
					// Choosing disables further choices until the commit below turns choiceEnabled
					// back on.
					if (choiceDelay == 20)
						choiceEnabled = false;
				}
				updateSetupInput();
				// The commit needs a chosen colour, an expired choiceDelay and inputReady. It then
				// moves the colour into cursorY2 and clears chosenColor, so the next seat starts
				// unchosen.
				if (players[currentPlayer].chosenColor != 0 && choiceDelay == 0 && inputReady) {
					choiceEnabled = true;
					inputReady = false;
					cursorY2 = players[currentPlayer].chosenColor;
					players[currentPlayer].chosenColor = 0;
					setupStep = 2;
					setRedraw(true);
					setupTimer = 0;
					currentTrack.head.side = cursorY2;
					currentTrack.head.moveToSlot(currentTrack.lastSlot);
					confirmMenu.setFrame(-1, -1);
					startEffect(0, 18, false);
					return;
				}
				// The countdown is decremented after the commit check, so a choice made with delay
				// 20 commits about 20 calls later.
				if (choiceDelay > 0)
					choiceDelay--;
				return;
			}
			// A preset colour wins; otherwise randomInt picks one starting at 1.
			if (players[currentPlayer].chosenColor > 0)
				cursorY2 = players[currentPlayer].chosenColor;
			else
				cursorY2 = Viewport.randomInt(1, 5);
			currentTrack.head.side = cursorY2;
			currentTrack.head.moveToSlot(currentTrack.lastSlot);
			setupStep = 2;
			setupTimer = 0;
			startEffect(0, 18, false);
			setRedraw(true);
			return;
		case 2:
			// Colour c selects countdown frame c - 1 and text 215 + c: colour 3 gives frame 2 and
			// text 218.
			if (countdownSprite.index < 0)
				countdownSprite.setFrame(cursorY2 - 1, 1);
			Viewport.setClip(0, 0, screenWidth, screenHeight);
			countdownSprite.update();
			countdownSprite.animate(panelBottom);
			drawPanelText(Viewport.screenGraphics, 2, getText(215), 215,
					halfWidth, halfHeight - 7, 3);
			sprites[2].drawString(Viewport.screenGraphics, getText(215 + cursorY2),
					halfWidth, halfHeight + 35, 3);
			// When the countdown ends, a human seat clears its moving cell and goes to pending
			// state 5; any other seat goes to state 1.
			if (countdownSprite.isFinished()) {
				countdownSprite.setFrame(-1, -1);
				if (isHuman) {
					players[currentPlayer].moving = -1;
					setPendingState(5);
					return;
				}
				setPendingState(1);
			}
			break;
		default:
			break;
		}
	}

	private static void updateSelection() {
		if (resultStep == 0)
		{
			// An index of -1 means the result animation has not started, so the sprite state is
			// cleared once and the sheet is chosen by the status of currentItem.
			if (helpButton.index == -1) {
				Sprite.clearAll();
				Sprite.resetAll();
				if (currentItem.status == 0) {
					helpButton.setSheet(sprites[33]);
					helpButton.setFrame(2, 1);
				} else {
					helpButton.setSheet(sprites[34]);
					helpButton.setFrame(1, 1);
				}
			}
			// A key is acted on only after the result animation has finished playing.
			if (isKeyPressed(keyMask)) {
				if (helpButton.isFinished())
				{
					if (aiTurn)
						showPrompt(6, 2);
					else
						resultStep = 1;
				}
			}
		}
		else if (resultStep == 1)
		{
			if (isKeyPressed(keyMask))
			{
				if (isBettingDone())
				{
					// Seats past the threshold are set to status 2 here, which takes them out of
					// turn order in nextPlayerFrom.
					for (int i = 0; i < 4; i++)
						if (cardXPositions[i] > threshold)
							players[i].status = 2;
		
					clearBets();
					currentItem = null;
				}
				else
				{
					// checkMode result 1 opens dialog 104 and result 2 opens dialog 103, except
					// when maxItems is 3, where bets are simply cleared.
					if (checkMode() == 1 && maxItems != 3)
						showDialog(-1, 104, 2, 9 );
					else if (checkMode() == 2 && maxItems != 3)
						showDialog(-1, 103, 2, 10 );
					else
					{
						clearBets();
						currentItem = null;
					}
				}
		
				// Runs for every accepted key press in step 1, whichever branch was taken.
				applySoundVolume(0);
			}
			
		}

	}

	/**
	 * Returns 0, 1 or 2 according to the mode in maxItems; 0 means no dialog is needed in
	 * updateSelection.
	 */
	private static int checkMode() {
		switch (maxItems){
		case 0:
		case 3:
		{
			if (canHit()) {
				if (comboActive)
					return 1;
				else
					return 2;
			}
			return 0;
		}
		// Example: with no blackjack, lastResult 4 and colIndex 5, 4 + 1 >= 5 holds, so the result
		// is 2.
		case 1:
			if (hasBlackjack())
				return 1;
			else if (lastResult + 1 >= colIndex )
				return 2;
			else
				return 0;
		// After betting, seat 0 being out gives 2 and seats 1 to 3 all being out gives 1; before
		// betting ends, the same hit check as mode 0 applies.
		case 2:
			if (isBettingDone()) {
				if (players[0].status == 2)
					return 2;
				else if (players[1].status == 2 && players[2].status == 2 && players[3].status == 2 )
					return 1;
				else
					return 0;	
			} else if (canHit()){
				if (comboActive)
					return 1;
				else
					return 2;
			} else
				return 0;
		default:
			return 0;
		}
		
	}

	/**
	 * True only when no name banner, hint animation, pause animation, hint text or announcement is
	 * pending.
	 */
	private static boolean isIdle() {
		if (nameA == "" && hintView.index < 0
				&& pauseMenu.index < 0
				&& hintText == ""
				&& announceText == "")
			return true;
		else
			return false;
	}

	private static void updateScreen() {
		// A full repaint of the track and occupied seats runs while drawing is allowed or any unit
		// is still active.
		if (canDraw()
				|| Unit.activeCount > 0) {
			setRedraw(false);
			currentTrack.paint(graphics);
			for (int i = 0; i < 4; i++) {
				if (players[i].slotOccupied)
					players[i].update();
			}
		} else if (dealRotate) {
			// dealRotate is a one-shot flag that updates just the current seat; with three active
			// seats, the seat after it by index is painted too.
			dealRotate = false;
			players[currentPlayer].update();
			if (activeSeatCount() == 3)
				players[(currentPlayer + 1) % 4]
						.paint(Viewport.screenGraphics);
		}
		Viewport.setClip(0, 0, screenWidth,
				screenHeight);
		if (state == 4)
			updateSetupPhase();

		// The banner uses palette 3 for seat 0 and palette 0 for the others, and it is removed
		// after 10 frames.
		if (nameA != "") {
			if (currentPlayer == 0)
				sprites[5].setPalette(3);
			else
				sprites[5].setPalette(0);
			if (dragStartY < 10)
				sprites[5].drawString(Viewport.screenGraphics, nameA, announceX, announceY, 3);
			dragStartY++;
			if (dragStartY == 10) {
				nameA = "";
				dragStartY = 0;
				requestRedraw();
			}

		}

		if (hintView != null && hintView.index >= 0) {
			hintView.update();
			hintView.animate(panelBottom);
			if (hintView.isFinished())
				hintView.setFrame(-1, -1);
		}

		if (hintText != "") {
			sprites[5].setPalette(0);
			sprites[5].drawString(Viewport.screenGraphics, hintText, hintX, hintY, 3);
			dragStartX++;
			if (dragStartX == 7) {
				hintText = "";
				dragStartX = 0;
			}
		}
		if (pauseMenu.index >= 0 && state != 4) {
			pauseMenu.update();
			pauseMenu.animate(panelBottom);
			// When the pause animation ends during aiTurn, selectLevel(246) is called before the
			// sprite is hidden.
			if (pauseMenu.isFinished()) {
				if (aiTurn)
					selectLevel(246);
				pauseMenu.setFrame(-1, -1);
				requestRedraw();
			}
		}

		// The two texts 213 and 214 are drawn 15 pixels below the centre, and every other bottom
		// text is drawn at the centre.
		if (bottomText != "") {
			if (bottomText.equals(getText(213))
					|| bottomText.equals(getText(214)))
				sprites[5].drawString(Viewport.screenGraphics, bottomText, halfWidth,
						halfHeight + 15, 3);
			else
				sprites[5].drawString(Viewport.screenGraphics, bottomText, halfWidth,
						halfHeight, 3);
			cursorColumn += panelBottom;
		}

		if (announceText != "") {
			sprites[5]
					.drawString(Viewport.screenGraphics, announceText, halfWidth, halfHeight, 3);
			cursorRow++;
			if (cursorRow == 10) {
				announceText = "";
				cursorRow = 0;
			}
		}
			
		// The turn arrow, action panel and panel labels are drawn only for a status 0 seat once
		// frameCounter has run out.
		if (players[currentPlayer].status == 0
				&& frameCounter <= 0) {
			if (isHuman && !players[currentPlayer].arrowHidden && state != 4) {
				// Arrow frame 0 is shown while the board's tracking unit has moving equal to -1,
				// and frame 1 otherwise.
				if (boards[currentPlayer].tracking.moving == -1) {
					arrowSprite.setFrame(0, -1);
					arrowSprite.update();
				} else {
					arrowSprite.setFrame(1, -1);
					arrowSprite.update();
				}
				arrowSprite.animate(panelBottom);
				finished = true;
			}

			// The action panel appears only in state 1 while the current seat has no settled,
			// ended, doubled or surrendered flag and no trick or animation is running.
			if (state == 1
					&& !players[currentPlayer].settled
					&& !players[currentPlayer].ended
					&& !players[currentPlayer].doubled
					&& !players[currentPlayer].surrendered
					&& !initialized && !animating
					&& activeTrick == null) {
				if (players[currentPlayer].status == 0
						&& boards[currentPlayer].tracking.waitTicks <= 0) {
					bottomPanel.setFrame(4, -1);
					bottomPanel.update();
					bottomPanel.animate(panelBottom);
				} else if (doubleStep && !aiTurn) {
					bottomPanel.setFrame(4, -1);
					bottomPanel.update();
					bottomPanel.animate(panelBottom);
				} else if (!doubleStep && !bottomPanel.isFinished()) {
					bottomPanel.setFrame(23, 1);
					bottomPanel.update();
					bottomPanel.animate(panelBottom);
					bottomPanel.setFrame(-1, -1);
				}

				// The box follows the unit at the seat's moving cell when one exists.
				if (players[currentPlayer].moving != -1) {
					Unit stack = boards[currentPlayer].unitAt(players[currentPlayer].moving);
					if (stack != null) {
						boxX = stack.posX;
						boxY = stack.posY;
					}
				}
			}

			// Draws both side panels with their labels in state 19; the bonus highlight goes left
			// when discardPending is set, and otherwise right unless aiTurn is set.
			if (state == 19 && animating) {
				sprites[8].drawFrame(Viewport.screenGraphics, 14,
						Layout.leftPanelX, 198, 0);
				sprites[8].drawFrame(Viewport.screenGraphics, 15,
						Layout.rightPanelX, 198, 0);
				if (bonusPending) {
					bonusPending = false;
					if (discardPending)
						sprites[8].drawFrame(Viewport.screenGraphics, 47,
								Layout.leftPanelX, 198, 0);
					else if (!aiTurn)
						sprites[8].drawFrame(Viewport.screenGraphics, 47,
								Layout.rightPanelX, 198, 0);
				}
					sprites[2].drawString(Viewport.screenGraphics, getText(209),
							Layout.rightPanelX, 199, 3);
					sprites[2].drawString(Viewport.screenGraphics, getText(208),
							Layout.leftPanelX, 199, 3);

			}
		}
		// In state 6 with looping on, backPressed decides which side panel gets frame 16.
		if (isLooping && state == 6) {
			if (backPressed) {
				sprites[8].drawFrame(Viewport.screenGraphics, 15,
						Layout.rightPanelX, 198, 0);
				sprites[8].drawFrame(Viewport.screenGraphics, 16,
						Layout.leftPanelX, 198, 0);
			} else {
				sprites[8].drawFrame(Viewport.screenGraphics, 16,
						Layout.rightPanelX, 198, 0);
				sprites[8].drawFrame(Viewport.screenGraphics, 15,
						Layout.leftPanelX, 198, 0);
			}
				sprites[2].drawString(Viewport.screenGraphics, getText(211),
						Layout.rightPanelX, 199, 3);
				sprites[2].drawString(Viewport.screenGraphics, getText(212),
						Layout.leftPanelX, 199, 3);
		}
	}

	private static void drawBoard() {
		if (canDraw() || dealRotate
				|| redrawNeeded
				|| animating
				|| isLooping) {
			int currentCell = players[currentPlayer].placement.lastSlot;
			// Branch order decides the clip: a full redraw wins over the animation zone, state 4
			// lock box, state 1 hit box and banner cases.
			if (redrawNeeded || canDraw()) {
				Viewport.setClip(0, 0, screenWidth, screenHeight);
				redrawNeeded = false;
			} else if ((animating || isLooping) && activeTrick == null) {
				// During animation with no active trick, only the first extra zone is repainted,
				// shifted 30 pixels right.
				Viewport.setClip(Layout.extraZones[0][0] + 30,
						Layout.extraZones[0][1] + 0,
						Layout.extraZones[0][2] + 0,
						Layout.extraZones[0][3] + 0);
			} else if (state == 4) {
				// In state 4, only the lock box of the current seat's last slot is repainted, and
				// the next state 1 frame is marked for a full redraw.
				Viewport.setClip(Layout.lockBoxes[currentCell][0] + 0,
						Layout.lockBoxes[currentCell][1] - 0,
						Layout.lockBoxes[currentCell][2],
						Layout.lockBoxes[currentCell][3] - 0);
				hasDrawn = true;
			} else if (state == 1 && (activeTrick == null || !activeTrick.moving) && nameA == "")
			{
				// State 1 normally clips to the last slot's hit box, widened by 50 and moved 23
				// down. After a full or lock-box frame, it instead redraws the whole screen once
				// and clears hasDrawn.
				if (!hasDrawn) {
					// clip for cards
					Viewport.setClip(Layout.hitBoxes[currentCell][0],
							Layout.hitBoxes[currentCell][1] - -23,
							Layout.hitBoxes[currentCell][2] + 50,
							Layout.hitBoxes[currentCell][3]);
				} else {
					hasDrawn = false;
					Viewport.setClip(0, 0, screenWidth,
							screenHeight);
					setRedraw(true);
				}
			} else if (nameA != "")
			{
				// While the name banner is up, the clip is reset and the offscreen board is not
				// drawn this frame.
				Viewport.setClip(0, 0, screenWidth, screenHeight);
				return;
			} else {
				Viewport.setClip(0, 0, screenWidth, screenHeight);
				hasDrawn = true;
			}

			drawOffscreen(Viewport.screenGraphics);
			if (state == 1) {
				// The direction frame replaces the current one unless the frame-8 animation is
				// still playing.
				if (activeGroup.index == 8
						&& activeGroup.isFinished()
						|| activeGroup.index != 8)
				{
					activeGroup.sheet.setPalette(saveSeed);
					// Clockwise frames 0 to 3 equal the seat index; counter-clockwise seats 0 to 3
					// use frames 4, 7, 6 and 5.
					if (clockwise) {
						switch (currentPlayer) {
						case 0:
							activeGroup.setFrame(0, -1);
							break;
						case 1:
							activeGroup.setFrame(1, -1);
							break;
						case 2:
							activeGroup.setFrame(2, -1);
							break;
						case 3:
							activeGroup.setFrame(3, -1);
							break;
						}
					} else {
						switch (currentPlayer) {
						case 0:
							activeGroup.setFrame(4, -1);
							break;
						case 1:
							activeGroup.setFrame(7, -1);
							break;
						case 2:
							activeGroup.setFrame(6, -1);
							break;
						case 3:
							activeGroup.setFrame(5, -1);
							break;
						}
					}
				}
				activeGroup.update();
				activeGroup.animate(panelBottom);
			}
			if (currentPlayer == 0 && state != 5) {
				// The side-bet count is drawn only for seat 0 when above 1: a count of 3 is
				// formatted into text 347 at (430, 252).
				if (players[0].sideBetCount > 1 && !skipPrompts
						&& !players[0].ended
						&& (players[0].settled || players[0].placement.count == 0)) {
					String[] args = new String[1];
					args[0] = "" + players[0].sideBetCount;
					String str = Viewport.formatMessage(
							getText(347), args);
					sprites[2].drawString(Viewport.screenGraphics, str,
							430, 252, 24);
				}
			}
		}
	}

	public static int dealerFlagIndex;

	/**
	 * Fills the whole viewport with one colour, then draws the backdrop when sprite 7 is loaded;
	 * level 61 also draws the score screen.
	 */
	private static void drawBackground(int level) {
		Viewport.setClip(0, 0,
				Viewport.viewportWidth(),
				Viewport.viewportHeight());
		Viewport.setColor(16711680);
		Viewport.fillRect(0, 0,
				Viewport.viewportWidth(),
				Viewport.viewportHeight());
		if (sprites[7] != null)
			sprites[7].drawFrame(Viewport.screenGraphics, 0, 0, 0, 0);
		if (level == 61)
			drawScoreScreen();
	}

	private static void drawScreenSprite(int level, int bgNumber) {
		drawBackground(level);
		// A negative bgNumber draws only the background and leaves bounds as it was.
		if (bgNumber >= 0) {
			sprites[11].drawFrame(Viewport.screenGraphics, bgNumber,
					halfWidth, halfHeight,
					0);
			bounds = getSpriteBounds(sprites[11], bgNumber);
		}
	}

	private static void drawBlinkingText(int color, int y, int fontIndex) {
		// Bit 512 of the clock flips every 512 ms, so the text shows for 512 ms and hides for 512
		// ms; the palette is reset to 0 after drawing.
		boolean flash = (System.currentTimeMillis() & 512L) != 0L;
		if (flash) {
			sprites[2].setPalette(color);
			String wrapped = sprites[2].wrapText(
					getText(29),
					screenWidth - 5);
			sprites[2].drawStringShadow(Viewport.screenGraphics,
					wrapped, halfWidth, y, fontIndex);
			sprites[2].setPalette(0);
		}

	}

	private static int[] getSpriteBounds(SpriteSheet sprite, int frame) {
		int[] result = new int[4];
		sprite.getBounds(result, frame, 0, 0, 0);
		// The third and fourth entries become extents relative to the first two: {10, 20, 50, 60}
		// becomes {10, 20, 40, 40}.
		result[2] -= result[0];
		result[3] -= result[1];
		return result;
	}

	private static String replaceFirstChar(String source, String value) {
		// Only the first 'x' is replaced: "x2" with "5" gives "52", and a source without 'x' is
		// returned as it is.
		int idx = source.indexOf('x');
		if (idx < 0)
			return source;
		String head = source.substring(0, idx);
		String tail = source.substring(idx + 1);
		StringBuffer sb = new StringBuffer();
		sb.append(head);
		sb.append(value);
		sb.append(tail);
		return sb.toString();
	}
}
