/*
 * Runs a four-seat card game as static step methods that share one set of static fields such as
 * players, aiStep, clickCount, frameCounter, currentPlayer and the dirty redraw flag. Each step
 * reads those fields, moves cards between Placement objects and passes control on through
 * setPendingState and advanceTurn. A deal stage slides each seat's display position toward a
 * layout target over 20 ticks, and a dealing pass tops each hand up to its handTargets count. Turn
 * steps then settle draw penalties, random choices for non-zero tracking seats and cursor-driven
 * input. Every method assumes players holds exactly four seats, indexed 0 to 3.
 */
import javax.microedition.lcdui.Graphics;

public final class Game
	extends Viewport
	implements HudLayout, ScreenLayout {
	public static int bestScore;
	public static boolean vibrationOn;
	public static boolean demoMode = false;
	public static int animationTick;
	public static int levelIndex;
	public static int menuSelection;
	public static int scoreTotal;
	public static final int[] scoreTable;
	public static final int[] bonusTable;
	public static int zoom;
	public static int soundVolume;
	public static int elapsed;
	public static boolean roundOver;
	public static boolean waitingForInput;
	public static short[] levelData;
	public static boolean altLayout;
	public static final int[][] cardLayoutTable;
	public static int[][] alternateTable;
	public static Placement[] boards;
	public static Placement activeItem;
	public static Placement currentTrack;
	public static Unit activeTrick;
	public static Player[] players;
	public static int spriteStart;
	public static int spriteEnd;
	public static int cursorY2;
	public static int currentPlayer;
	public static boolean replayTurn;
	public static int frameCounter;
	public static boolean hardMode;
	public static boolean isLooping;
	public static boolean skipMove;
	public static boolean bonusReady;
	public static boolean hasPlayed;
	public static boolean exitRequested;
	public static boolean isSplashShowing;
	static int gameMode;
	public static int aiStep;
	public static int differenceValue;
	public static int clickCount;
	public static boolean keyPending;
	public static boolean actionLocked;
	public static int movesLeft;
	public static int previousPlayer;
	public static int focusIndex;
	public static int[] handTargets;
	public static boolean initialized;
	public static HintBox hintView;
	public static int autoPlayTimer;
	public static boolean dragActive;
	public static int animationStep;
	public static int cardsLeft;
	public static int cooldown;
	public static int chainCount;
	public static int animFrame;
	static int cursorColumn;
	static int cursorRow;
	static int dragAnchorY;
	static String statusText;
	static String announceText;
	static int announceX;
	public static boolean selectionChanged;
	public static Player pendingPlayer;
	public static boolean isPaused;
	public static int[] menuIds;
	public static boolean dragEnabled;
	public static boolean isPaintReady;
	public static boolean advanceOnPress;
	public static int iconStart;
	public static int banner;
	public static boolean aiTurn;
	public static int capCount;
	public static int messageStage;
	public static String[] playerNames;
	static final int[] menuKeys;
	static final int[] cancelKeys;
	static final int[] confirmKeys;
	static int boxY;
	static final int[] playKeys;
	static final int[] acceptKeys;
	static final int[] declineKeys;
	static int dragY;
	static boolean isPathReversed;
	public static int passedLeadState;
	public static SpriteSheet[] sprites;
	public static String animName;
	public static boolean dirty;

	/**
	 * aiStep selects the stage and differenceValue counts ticks; the counter is incremented at the
	 * end of every call, in every stage.
	 */
	private static void runDealStep() {
		switch (aiStep) {
		case 0:
			// On the first tick each seat's per-tick step is (target - current) / 20, so 20 steps
			// cover the gap; for example a target of 200 from 100 gives 5 per tick. Seats are
			// rotated from nextPlayerIndex(), so that seat gets layout position 0.
			if (differenceValue == 0) {
				arrangeHands(true, false);
				for (int i = 0; i < 4; ++i) {
					players[(nextPlayerIndex() + i) % 4].menuIndex =
							ScreenLayout.positions[0 + i][0];
					players[(nextPlayerIndex() + i) % 4].targetY =
							ScreenLayout.positions[0 + i][1];
					players[(nextPlayerIndex() + i) % 4].bounds =
							(players[(nextPlayerIndex() + i) % 4].menuIndex
									- players[(nextPlayerIndex() + i)
											% 4].heldKeys)
									/ 20;
					players[(nextPlayerIndex() + i) % 4].currentSelection =
							(players[(nextPlayerIndex() + i) % 4].targetY
									- players[(nextPlayerIndex() + i)
											% 4].cursorX)
									/ 20;
				}
			} else if (differenceValue < 20) {
				// Ticks 1 to 19 add the precomputed steps to the live coordinates.
				for (int i = 0; i < 4; ++i) {
					players[i].heldKeys += players[i].bounds;
					players[i].cursorX += players[i].currentSelection;
				}
				dirty = true;
			} else if (differenceValue >= 20) {
				// Integer division can leave the step short of the target, so from tick 20 the
				// coordinates are snapped to the targets before moving to the next stage.
				for (int i = 0; i < 4; ++i) {
					players[i].heldKeys = players[i].menuIndex;
					players[i].cursorX = players[i].targetY;
				}
				dirty = true;
				++aiStep;
			}
			break;
		case 1:
			advanceTurn();
			++aiStep;
			updateHandView(true, true, true);
			dirty = true;
			break;
		case 2:
			// Confirmation needs key 11, key 5 or a confirm key, and is ignored while any cancel
			// or menu key is also pressed.
			if (!anyKeyPressed(cancelKeys) && !anyKeyPressed(menuKeys)
					&& (Viewport.isKeyDown(11) || Viewport.isKeyDown(5)
							|| anyKeyPressed(confirmKeys))) {
				setPendingState(movesLeft);
				dirty = true;
				playSound(0, 4, false);
				isSplashShowing = false;
				clearPendingInput();
			}
			break;
		}
		++differenceValue;
	}

	private static void paintPlayers(Graphics graphics) {
		for (int i = 0; i < 4; ++i) {
			players[i].paint(graphics);
		}
	}

	private static void renderTable() {
		// The full table is repainted only when canDraw() allows it, and dirty is cleared only on
		// that path.
		if (canDraw()) {
			drawBackground();
			for (int i = 0; i < 4; ++i) {
				players[i].renderHand();
			}
			if (aiStep == 2) {
				// The 60-pixel fill and the 58-pixel fill one pixel lower leave a one-pixel band
				// of the first colour above and below the second.
				Viewport.graphics.setColor(15387952);
				Viewport.fillRect(Viewport.graphics, 0, ScreenLayout.centerY,
						ScreenLayout.screenWidth, 60);
				Viewport.graphics.setColor(1623526);
				Viewport.fillRect(Viewport.graphics, 0, ScreenLayout.centerY + 1,
						ScreenLayout.screenWidth, 58);
				String text = Viewport.formatText(getText(115),
						players[currentPlayer].name);
				drawText(Viewport.graphics, 2, text, ScreenLayout.screenWidth - 5,
						ScreenLayout.halfWidth, 20 + ScreenLayout.centerY, 3);
			}
			dirty = false;
		}
		// In stage 2 every call repaints only a 25-pixel strip starting at y 191 for the blinking
		// text, then restores the full-screen clip so later drawing is not cut off.
		if (aiStep == 2) {
			Viewport.setClip(0, 191, ScreenLayout.screenWidth, 25);
			Viewport.graphics.setColor(1623526);
			Viewport.fillRect(Viewport.graphics, 0, ScreenLayout.centerY + 1,
					ScreenLayout.screenWidth, 58);
			drawBlinkingText(0, 45 + ScreenLayout.centerY, 3);
			Viewport.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		}
	}

	// table columns 1..4: sprite sheet, frame, title text id, body text id
	private static void drawCallBox(int index, int baseY, int top, int width, int extra) {
		int lineHeight = 0;
		int spriteIndex;
		// Each of the four values is read from alternateTable when altLayout is set, otherwise
		// from cardLayoutTable, using the same row index.
		if (altLayout) {
			spriteIndex = alternateTable[index][1];
		} else {
			spriteIndex = cardLayoutTable[index][1];
		}
		int frame;
		if (altLayout) {
			frame = alternateTable[index][2];
		} else {
			frame = cardLayoutTable[index][2];
		}
		int titleId;
		if (altLayout) {
			titleId = alternateTable[index][3];
		} else {
			titleId = cardLayoutTable[index][3];
		}
		int bodyId;
		if (altLayout) {
			bodyId = alternateTable[index][4];
		} else {
			bodyId = cardLayoutTable[index][4];
		}
		int textTop = top;
		// A negative sprite index means no image; the title then sits 6 pixels below top and uses
		// the same font.
		if (spriteIndex >= 0) {
			lineHeight = sprites[2].lineHeight;
			int frameWidth = sprites[spriteIndex].frameWidth(frame);
			int frameHeight = sprites[spriteIndex].frameHeight(frame);
			int imageTop = top + 6;
			// Text starts 6 pixels under the image; for example top 40 and a 30-pixel frame give
			// imageTop 46 and textTop 82.
			textTop = imageTop + frameHeight + 6;
			sprites[spriteIndex].drawFrame(Viewport.graphics, frame, ScreenLayout.halfWidth - (frameWidth >> 1),
					imageTop + 50, 0);
			sprites[2].selectFont(4);
			if (titleId != -1) {
				drawText(Viewport.graphics, 2, getText(titleId), ScreenLayout.screenWidth
						- 16, ScreenLayout.halfWidth, textTop - 63, 3);
			}
		} else if (titleId >= 0) {
			lineHeight = sprites[2].lineHeight;
			textTop = top + 6;
			sprites[2].selectFont(4);
			sprites[2].drawString(Viewport.graphics, getText(titleId),
					ScreenLayout.halfWidth, textTop, 17);
		}
		// The shift binds looser than the additions, so this is (textTop + baseY + extra +
		// lineHeight) / 2; for example 82 + 200 + 0 + 16 gives 149.
		int centerY = textTop + baseY + extra + lineHeight >> 1;
		sprites[2].selectFont(0);
		if (bestScore == 19) {
			// The wrapped text and its line breaks go into the shared static fields animName and
			// levelData, which every call overwrites.
			animName = sprites[2].wrapText(getText(bodyId), 360);
		} else {
			animName = sprites[2].wrapText(getText(bodyId),
					ScreenLayout.screenWidth - 60);
		}
		if (bestScore == 19) {
			levelData = sprites[2].lineBreaks(animName, 360, MenuLayout.hudY);
		} else {
			levelData = sprites[2].lineBreaks(animName, width - 72, MenuLayout.hudY);
		}
		sprites[2].prepareText(animName);
		if (bestScore == 19) {
			// A frame of -1 gets a 200-pixel-high text block; any other frame gets 90.
			if (frame == -1) {
				System.out.println("Aaa");
				drawTextBlock(animName, ScreenLayout.halfWidth, centerY + 0, 380, 200, 3);
			} else {
				drawTextBlock(animName, ScreenLayout.halfWidth, centerY + 0, 380, 90, 3);
			}
		} else {
			sprites[2].drawWrapped(Viewport.graphics, animName, levelData,
					ScreenLayout.halfWidth, centerY + 0, 0, 999, 3);
		}
	}

	/**
	 * clickCount is a three-stage machine: stage 0 decides to accept or decline, stage 1 shows a
	 * status line, stage 2 applies the cards. cursorColumn is reset to 0 at each stage change, and
	 * stages 1 and 2 wait until it is 0 or above 2000.
	 */
	private static void runHumanBidding() {
		switch (clickCount) {
		case 1:
			if (cursorColumn > 2000 || cursorColumn == 0) {
				if (!Player.altRules) {
					statusText = getText(214);
					cursorColumn = 0;
					++clickCount;
					playSound(0, 7, false);
				} else {
					statusText = getText(213);
					cursorColumn = 0;
					++clickCount;
					playSound(0, 8, false);
				}
			}
			break;
		case 2:
			if (cursorColumn > 2000 || cursorColumn == 0) {
				cursorColumn = 0;
				statusText = "";
				advanceTrack(currentTrack, !Player.altRules);
				// The sound depends on animationStep: above 4 plays sound 12, 3 or 4 plays sound
				// 13, 2 or less plays none.
				if (animationStep > 4) {
					queueSound(12, soundVolume);
				} else if (animationStep > 2) {
					queueSound(13, soundVolume);
				}
				// Under altRules the previous seat takes the cards and the current seat is
				// revealed; otherwise the current seat takes them and its turn ends.
				if (Player.altRules) {
					players[previousPlayerIndex()].takeCards(animationStep);
					players[currentPlayer].revealed = true;
					players[currentPlayer].pointAt(spriteEnd, cursorY2);
				} else {
					players[currentPlayer].takeCards(animationStep);
					players[currentPlayer].turnDone = true;
					players[currentPlayer].endTurn();
				}
				finishSeatTurn(players[currentPlayer], false);
				players[currentPlayer].pendingWild = false;
				resetOffset();
				setPendingState(1);
			}
			break;
		case 0:
			// A seat with tracking 1 decides at random, accepting when a roll below 100 falls
			// under the odds stored for its skill.
			if (players[currentPlayer].tracking == 1) {
				boolean accepted = false;
				if (Player.altRules) {
					accepted = Viewport.randomInt(0, 100) < Player.altAcceptOdds[players[currentPlayer].skill];
				} else {
					accepted = Viewport.randomInt(0, 100) < Player.acceptOdds[players[currentPlayer].skill];
				}
				if (accepted) {
					statusText = getText(211);
					cursorColumn = 0;
					++clickCount;
					playSound(0, 6, false);
				} else {
					players[currentPlayer].endTurn();
					setPendingState(1);
				}
			} else {
				int dragAction;
				// Drag result 4 sets keyPending and result 3 clears it; any other result leaves it
				// unchanged.
				if ((dragAction = nudgeByDrag()) == 4) {
					keyPending = true;
				} else if (dragAction == 3) {
					keyPending = false;
				}
				if (anyKeyPressed(acceptKeys)) {
					requestRedraw();
					isLooping = false;
					cursorColumn = 0;
					++clickCount;
					playSound(0, 6, false);
					clearPendingInput();
				} else if (anyKeyPressed(declineKeys)) {
					isLooping = false;
					setPendingState(1);
					players[currentPlayer].endTurn();
					clearPendingInput();
				} else {
					// isLooping stays true for as long as neither accept nor decline has been
					// pressed.
					isLooping = true;
				}
			}
		}
	}

	private static void checkPlayTimeout() {
		// For a tracking-0 seat, a play key or the actionLocked flag abandons the move, resets the
		// cursor and returns to state 1.
		if (players[currentPlayer].tracking == 0 && (anyKeyPressed(playKeys) || actionLocked)) {
			players[currentPlayer].cursorIndex = 0;
			players[currentPlayer].refresh();
			hardMode = false;
			actionLocked = false;
			setPendingState(1);
			clearPendingInput();
		}
		if (!aiTurn) {
			// The countdown runs only while aiTurn is false and fires on the single tick it
			// reaches exactly zero.
			if (--autoPlayTimer == 0) {
				players[currentPlayer].timedOut = true;
				hardMode = false;
				// A tracking-1 seat whose track top card has value 13 or 14 goes to state 4
				// instead of state 1.
				if (players[currentPlayer].tracking == 1
						&& (currentTrack.topCard.value == 14
								|| currentTrack.topCard.value == 13)) {
					setPendingState(4);
				} else {
					setPendingState(1);
				}
				clearPendingInput();
				showBannerForSeat();
			}
		}
	}

	/**
	 * Applies a two-card penalty, then places the announcement by side from the coordinates: side
	 * 0 low centre, 1 left, 2 high centre, 3 right.
	 */
	private static void showBannerForSeat() {
		players[currentPlayer].takeCards(2);
		playSound(0, 7, false);
		announceText = getText(417);
		if (players[currentPlayer].side == 0) {
			showAnnouncementAt(ScreenLayout.halfWidth, ScreenLayout.screenHeight * 3 / 4 - 5);
		} else if (players[currentPlayer].side == 1) {
			showAnnouncementAt(ScreenLayout.screenWidth / 4 + 27, ScreenLayout.halfHeight);
		} else if (players[currentPlayer].side == 2) {
			showAnnouncementAt(ScreenLayout.halfWidth, ScreenLayout.screenHeight / 4 + 5);
		} else if (players[currentPlayer].side == 3) {
			showAnnouncementAt(ScreenLayout.screenWidth * 3 / 4 - 27, ScreenLayout.halfHeight);
		}
	}

	/**
	 * Returns false only when nothing is in progress and the current seat has not finished; a
	 * locked trick or a busy state counts as handled.
	 */
	private static boolean isTurnFinished() {
		if (activeTrick != null && activeTrick.locked) {
			return true;
		} else if (!isIdle()) {
			return true;
		} else if (players[currentPlayer].turnDone) {
			if (pollPhase() == 3) {
				initialized = true;
			}
			players[currentPlayer].turnDone = false;
			// State 8 is chosen instead of advancing only when paused, not replaying, the next
			// seat has tracking 0 and no pendingPlayer is set.
			if (!replayTurn && isPaused
					&& players[nextPlayerIndex()].tracking == 0
					&& pendingPlayer == null) {
				setPendingState(8);
			} else {
				advanceTurn();
				setPendingState(movesLeft);
			}
			return true;
		} else {
			return false;
		}
	}

	private static void advanceTurn() {
		previousPlayer = currentPlayer;
		// movesLeft starts as spriteStart, and only the replay branch keeps that value; the other
		// branch overwrites it.
		movesLeft = spriteStart;
		frameCounter = 10;
		// The usual 10-tick delay becomes 30 once play has started and the outgoing seat had timed
		// out.
		if (hasPlayed && players[currentPlayer].timedOut) {
			frameCounter = 30;
		}
		if (replayTurn) {
			players[currentPlayer].deactivate();
			players[currentPlayer].activate();
			replayTurn = false;
		} else {
			players[currentPlayer].deactivate();
			if (hasPendingTurn()) {
				currentPlayer = nextSeat();
				if (currentPlayer == 0) {
					showSeatHint(50, players[0]);
				}
			} else {
				currentPlayer = nextPlayerIndex();
			}
			players[currentPlayer].activate();
			// A pending wild gives 6 moves, except for seat 0 when its board holds a card of value
			// 14; every other case gives 1.
			if (players[currentPlayer].pendingWild && (currentPlayer != 0
					|| !hasCardValue(boards[currentPlayer], 14))) {
				movesLeft = 6;
			} else {
				movesLeft = 1;
			}
			// While paused and the new seat has tracking 0, sides are rotated so that seat is side
			// 0; for example with seat 2 current, seats 2, 3, 0 and 1 get sides 0 to 3.
			if (isPaused && players[currentPlayer].tracking == 0) {
				for (int i = 0; i < 4; ++i) {
					players[(currentPlayer + i) % 4].side = 0 + i;
					players[(currentPlayer + i) % 4].hand.orientation = players[(
							currentPlayer + i) % 4].side;
					players[(currentPlayer + i) % 4].hand.relayout();
				}
			}
			if (players[currentPlayer].tracking == 0) {
				isSplashShowing = false;
				clearPendingInput();
			}
			if (!isPaused || players[currentPlayer].tracking == 1) {
				updateHandView(false, false, true);
			}
		}
	}

	private static boolean isPausedFlag() {
		return false;
	}

	/**
	 * Returns true and uses up one tick while a delay remains; for a tracking-0 seat or a pending
	 * draw or pass, the delay is cut to 1 unless the previous seat timed out.
	 */
	private static boolean consumeMoveTimer() {
		if (frameCounter > 0) {
			if (players[currentPlayer].tracking == 0) {
				if (!players[previousPlayerIndex()].timedOut && frameCounter > 1) {
					frameCounter = 1;
				}
			}
			if (players[currentPlayer].pendingDraw || players[currentPlayer].mustPass) {
				if (!players[previousPlayerIndex()].timedOut && frameCounter > 1) {
					frameCounter = 1;
				}
			}
			--frameCounter;
			return true;
		} else {
			return false;
		}
	}

	private static boolean isSeatReady(int index) {
		// The && binds first, so a tracking-2 seat always counts as ready and any other seat is
		// ready only with exactly its target hand size.
		return players[index].hand.size == handTargets[index]
				&& players[index].tracking != 2 || players[index].tracking == 2;
	}

	private static void pollAiPlays() {
		byte dealNow = 0;
		if (animationTick % 1 == 0) {
			dealNow = 1;
		}
		if (dealNow != 0) {
			// This skip loop needs at least one seat whose tracking is not 2, or it never ends.
			while (players[focusIndex].tracking == 2) {
				++focusIndex;
				focusIndex %= 4;
			}
			// At most one card is dealt per call, then focus moves on, so hands fill in turn
			// around the table.
			if (players[focusIndex].hand.size < handTargets[focusIndex]) {
				players[focusIndex].takeCards(1);
				++focusIndex;
				focusIndex %= 4;
			}
		} else {
			if (players[focusIndex].hand.size >= handTargets[focusIndex]) {
				++focusIndex;
				focusIndex %= 4;
			}
		}
		// When all four seats are ready and no trick is active, one card is moved from activeItem
		// onto currentTrack to start play.
		if (isSeatReady(0) && isSeatReady(1) && isSeatReady(2) && isSeatReady(
				3) && activeTrick == null) {
			Unit card;
			int slot = -1;
			if (aiTurn) {
				if (activeItem.select(getStepX(), getStepY())) {
					slot = activeItem.selectedIndex;
				}
				advanceStep();
				card = activeItem.cardAt(slot);
			} else {
				slot = pickSlot(true);
				card = activeItem.cardAt(slot);
			}
			// The value and side of the moved card go into spriteEnd and cursorY2, which later
			// matching and pointing calls use.
			spriteEnd = card.value;
			cursorY2 = card.side;
			card.mode = 1;
			Placement.move(activeItem, slot, currentTrack, currentTrack.size);
			card.pending = true;
			Unit.slots[1] = card;
			players[currentPlayer].pointAt(spriteEnd, cursorY2);
			players[currentPlayer].activate();
			setPendingState(1);
			players[currentPlayer].pointAt(spriteEnd, cursorY2);
			if (aiTurn) {
				selectLevel(240);
			}
			if (messageStage == 2 && !aiTurn) {
				clearPendingInput();
				String[] names = {playerNames[2]};
				showMessage(-1, Viewport.formatTextList(getText(314), names), 1, 0);
			}
		}
	}

	private static void updateHumanMove() {
		// Outside phase 3, seats other than 0 only point at the last played card; otherwise the
		// one-shot initialized flag moves the cursor onto the matching card once.
		if (pollPhase() != 3 && currentPlayer != 0) {
			players[currentPlayer].pointAt(spriteEnd, cursorY2);
		} else if (initialized) {
			initialized = false;
			selectionChanged = true;
			players[currentPlayer].revealed = true;
			players[currentPlayer].focused = true;
			players[currentPlayer].pointAt(spriteEnd, cursorY2);
			players[currentPlayer].cursorIndex = players[currentPlayer].playIndex = players[currentPlayer].indexOfMatch(
					spriteEnd, cursorY2);
			if (aiTurn) {
				if (capCount > 0) {
					selectLevel(capCount);
					capCount = -1;
				} else if (players[currentPlayer].cursorIndex == -1) {
					selectLevel(242);
				} else if (players[currentPlayer].hand.size == 2) {
					selectLevel(244);
				}
			}
		}
		processSeatTurn(players[currentPlayer]);
	}

	private static void processSeatTurn(Player seat) {
		if (pollPhase() != 3 && nextPlayerIndex() == 0) {
			initialized = true;
		}
		if (players[nextPlayerIndex()].tracking == 0) {
			isSplashShowing = false;
		}
		// A seat that must pass shows its announcement only while announceText holds the empty
		// literal, then ends its turn.
		if (seat.mustPass) {
			if (announceText == "") {
				announceText = getText(224);
				if (seat.side == 0) {
					showAnnouncementAt(ScreenLayout.halfWidth,
							ScreenLayout.screenHeight * 3 / 4 - 5);
				} else if (seat.side == 1) {
					showAnnouncementAt(ScreenLayout.screenWidth / 4 + 12,
							ScreenLayout.halfHeight);
				} else if (seat.side == 2) {
					showAnnouncementAt(ScreenLayout.halfWidth,
							ScreenLayout.screenHeight / 4 + 5);
				} else if (seat.side == 3) {
					showAnnouncementAt(ScreenLayout.screenWidth * 3 / 4 - 12,
							ScreenLayout.halfHeight);
				}
			}
			seat.turnDone = true;
			seat.mustPass = false;
			playSound(0, 15, false);
		} else {
			if (seat.pendingDraw && !seat.blocked) {
				// A seat with a pending draw takes animationStep cards unless it holds a card of
				// value 12 and is not forced; seat 0 is otherwise pointed at its 12.
				if (!hasCardValue(seat.hand, 12) || seat.forced) {
					if (animationStep > 4) {
						queueSound(12, soundVolume);
					} else if (animationStep > 2) {
						queueSound(13, soundVolume);
					}
					seat.takeCards(animationStep);
					resetOffset();
					finishSeatTurn(seat, false);
					seat.turnDone = true;
					seat.pendingDraw = false;
					return;
				}
				if (currentPlayer == 0) {
					seat.pointAt(12, -1);
					showSeatHint(50, seat);
				}
			}
			if (seat.pendingWild && !seat.blocked) {
				advanceTrack(currentTrack, false);
				// A pending wild is taken unless the seat holds a 14 and is not forced; seats
				// other than 0 also take it when nothing matches cursorY2 or the roll reaches
				// passOdds for their skill.
				if (!hasCardValue(seat.hand, 14) || seat.forced || currentPlayer != 0 && (
						!seat.hand.hasMatch(cursorY2, 0, false) || Viewport.randomInt(0, 100) >= Player.passOdds[seat.skill])) {
					if (animationStep > 4) {
						queueSound(12, soundVolume);
					} else if (animationStep > 2) {
						queueSound(13, soundVolume);
					}
					seat.takeCards(animationStep);
					resetOffset();
					finishSeatTurn(seat, false);
					seat.turnDone = true;
					seat.pendingWild = false;
					return;
				}
				if (currentPlayer == 0) {
					seat.pointAt(14, -1);
					showSeatHint(50, seat);
				}
			}
			if (playerActs(seat)) {
				// An emptied hand either selects level 247 during aiTurn or becomes pendingPlayer;
				// any other acted seat simply finishes its turn.
				if (seat.hand.size == 0) {
					if (aiTurn) {
						selectLevel(247);
					} else {
						pendingPlayer = seat;
					}
				} else {
					seat.turnDone = true;
					seat.inputLocked = false;
				}
			}
		}
	}

	public static void drawHintPanel(int seat, int messageId) {
		// The id is halved before use, and the panel is set up only while hintView.timer is
		// negative; each seat's hint sits half a cell height in from its edge.
		messageId /= 2;
		if (hintView.timer < 0) {
			hintView.font.selectFont(0);
			hintView.setText(0 + messageId, 1);
			if (seat == 0) {
				hintView.setPosition(ScreenLayout.halfWidth, ScreenLayout.screenHeight - (
						Unit.cellHeight >> 1));
			} else if (seat == 1) {
				hintView.setPosition(Unit.cellHeight >> 1, ScreenLayout.halfHeight);
			} else if (seat == 2) {
				hintView.setPosition(ScreenLayout.halfWidth, Unit.cellHeight >> 1);
			} else if (seat == 3) {
				hintView.setPosition(ScreenLayout.screenWidth - (Unit.cellHeight >> 1),
						ScreenLayout.halfHeight);
			}
		}
	}

	private static boolean playerActs(Player seat) {
		boolean acted;
		if (seat.tracking == 0) {
			acted = resolvePlayerTurn(seat);
		} else {
			if (nextPlayerIndex() == 0) {
				initialized = true;
			}
			acted = stepPlayer(seat);
		}
		return acted;
	}

	private static boolean resolvePlayerTurn(Player seat) {
		int action = idleAction();
		// While a card is lifted and input is locked, navigation and lift actions are ignored and
		// the method returns false.
		if (seat.cursorIndex == -1 && seat.inputLocked && (action == 3 || action == 10 || action == 4 ||
				action == 12 || action == 1 || action == 8 || action == 2 || action == 14)) {
			return false;
		} else {
			if (!seat.inputLocked) {
				int dragAction;
				if ((dragAction = nudgeByDrag()) != 0) {
					// Once the box state is set, drag results 3 and 4 are no longer merged into
					// action, and the other results are merged by bitwise OR.
					if (passedLeadState == 0 || dragAction != 3 && dragAction != 4) {
						action |= dragAction;
					}
					if (action == 1 && passedLeadState == 0) {
						passedLeadState = checkBoxHit();
					}
					// Box state 1 is cancelled by a drag with bit 2 set below boxY, and state 2
					// turns into a confirm (action OR 5).
					if (passedLeadState == 1 && (action & 2) == 2 && dragY > boxY) {
						passedLeadState = 0;
					}
					if (passedLeadState == 2) {
						action |= 5;
						passedLeadState = 0;
					}
				}
				if (checkBoxTap()) {
					action |= 5;
					passedLeadState = 0;
					clearPendingInput();
				}
				if (isPathReversed) {
					if (seat.cursorIndex <= 0 || seat.cursorIndex == seat.hand.size - 1) {
						isPathReversed = false;
					}
				}
				selectColumnAt(seat);
				if (seat.cursorIndex != -1) {
					Unit.tracking = true;
					selectionChanged = true;
				}
				clearPendingInput();
			}
			if (seat.cursorIndex != -1 && (action == 1 || action == 8) && !aiTurn) {
				// Lifting saves the cursor in savedCursor and sets it to -1, unless the hand has
				// 20 or more cards and pickupCount is positive.
				if (seat.hand.size < 20 || seat.pickupCount <= 0) {
					seat.savedCursor = seat.cursorIndex;
					seat.cursorIndex = -1;
					selectionChanged = true;
					dragActive = true;
				}
			} else if (seat.cursorIndex == -1 && (action == 2 || action == 14) && !aiTurn) {
				seat.cursorIndex = seat.savedCursor;
				selectionChanged = true;
				dragActive = false;
			} else if (action == 3 || action == 10) {
				if (bonusReady) {
					if (seat.nextPlayable() != -1) {
						seat.cursorIndex = seat.nextPlayable();
						Unit.tracking = true;
					}
				} else if (seat.cursorIndex > 0) {
					--seat.cursorIndex;
					Unit.tracking = true;
				} else if (seat.cursorIndex == 0) {
					seat.cursorIndex = seat.hand.size - 1;
					Unit.tracking = true;
				}
				selectionChanged = true;
			} else if (action == 4 || action == 12) {
				if (seat.cursorIndex != -1) {
					if (seat.cursorIndex < seat.hand.size - 1) {
						++seat.cursorIndex;
						Unit.tracking = true;
					} else {
						seat.cursorIndex = 0;
						Unit.tracking = true;
					}
				}
				selectionChanged = true;
			} else if (exitRequested) {
				exitRequested = false;
				isSplashShowing = true;
				int previousPickups = seat.pickupCount;
				Unit drawn = Player.pickCard(seat.hand, 0);
				playSound(0, 10, false);
				// lowHand marks a hand of fewer than two cards after the draw.
				seat.lowHand = seat.hand.size >= 2 ? false : true;
				if (skipMove) {
					return true;
				} else {
					seat.revealed = true;
					seat.focused = true;
					seat.pointAt(spriteEnd, cursorY2);
					// The play proceeds when this draw raised pickupCount, or when pickups exist
					// and no drag is active; a newly drawn card is selected directly.
					if (seat.pickupCount > 0 && !dragActive || seat.pickupCount > previousPickups) {
						if (seat.pickupCount > previousPickups) {
							seat.hand.select(drawn.value, drawn.side);
							seat.cursorIndex = seat.playIndex = seat.hand.selectedIndex;
						} else {
							seat.cursorIndex = seat.playIndex = seat.indexOfMatch(spriteEnd,
									cursorY2);
						}
						Unit.tracking = true;
						// A drawn card of value 13 or 14 switches to state 19 and returns without
						// playing it.
						if (drawn.value == 14 || drawn.value == 13) {
							Viewport.log("setMatchState(MATCH_STATE_PASS_PLAY)");
							setPendingState(19);
							return false;
						} else {
							lockSeat(seat);
							seat.pendingWild = false;
							commitPlay();
							applyMove(seat, seat.hand.cardAt(seat.playIndex));
							seat.playIndex = -1;
							seat.turnDone = true;
							seat.inputLocked = false;
							// One card left on a hand that was not low enters state 5 with the
							// cursor cleared, except in gameMode 4.
							if (seat.hand.size == 1 && !seat.lowHand && gameMode != 4) {
								hardMode = true;
								seat.cursorIndex = -1;
								setPendingState(5);
							}
							return false;
						}
					} else {
						dragActive = false;
						seat.endTurn();
						return true;
					}
				}
			} else {
				if (seat.cursorIndex != -1 && (action == 5 || action == 11)) {
					// Only a card with mode above 0 that is not locked can be played; otherwise
					// sound 9 plays.
					if (seat.hand.cardAt(seat.cursorIndex).mode > 0 && !seat.hand.cardAt(seat.cursorIndex).locked) {
						if (hasPendingTurn()) {
							clearSelection(0);
						}
						lockSeat(seat);
						seat.pendingWild = false;
						commitPlay();
						seat.playIndex = seat.cursorIndex;
						applyMove(seat, seat.hand.cardAt(seat.playIndex));
						seat.playIndex = -1;
						setRedraw(true);
						if (seat.hand.size == 1 && !seat.lowHand) {
							hardMode = true;
							if (aiTurn) {
								selectLevel(245);
							}
						}
						if (!hardMode || gameMode == 4) {
							// After a play the cursor steps back one place so it stays inside the
							// smaller hand; for example cursor 3 of 4 becomes 2.
							if (seat.cursorIndex > 0) {
								--seat.cursorIndex;
							}
							return true;
						} else {
							seat.cursorIndex = -1;
							setPendingState(5);
							return true;
						}
					} else {
						playSound(0, 9, false);
					}
				} else if (hardMode && (action == 1 || action == 8)) {
					seat.cursorIndex = -1;
				} else if (hardMode && seat.cursorIndex == -1 && (action == 14 || action == 2)) {
					seat.cursorIndex = 0;
				} else if (hardMode && seat.cursorIndex == -1 && (action == 5 || action == 11)) {
					hardMode = false;
					seat.cursorIndex = 0;
					seat.refresh();
				}
			}
		}
		// A blocked seat is updated on every call that reaches this point.
		if (seat.blocked) {
			updateSeat(seat);
		}
		return false;
	}
}
