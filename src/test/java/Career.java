import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Career steps as a player makes them, by taps on the game's own touch regions: into the
 * career, through the tier and level pickers to a stage, a card round played by the table's
 * buttons and cards, and from the stage result back to the level picker.
 */
final class Career {
	private Career() {
	}

	/** Main menu to the tier picker on a first visit: the tutorial offer declined, the name kept, the shop's welcome, back. */
	static void enter() {
		GameDriver.tapUntil(Game.menuItem1Rect, () -> Game.exitRequested2);
		GameDriver.tapChoice(false, () -> GameDriver.entered(37));
		GameDriver.tapUntil(Game.thirdArea, () -> GameDriver.entered(12));
		assertTrue("shop's welcome", Emulator.waitFor(() -> Game.exitRequested2, 3000));
		GameDriver.tapChoice(false, () -> !Game.exitRequested2);
		toTierPickerFromShop();
	}

	/** Back from the shop, at the corner of its back button that the shop's swipe area leaves free. */
	static void toTierPickerFromShop() {
		GameDriver.tapUntil(Game.backRect[1] + Game.backRect[3] - 5, Game.backRect[2] + Game.backRect[4] - 5, () -> GameDriver.entered(28));
	}

	/** One tap on the open dialog's "No", or its "OK". */
	static void tapLowerChoice() {
		int[] p = GameDriver.choicePoint(false);
		Emulator.tap(p[0], p[1]);
	}

	/** In the tier picker: drags the highlight along the tiers to tier t, then opens it. */
	static void openTier(int t) {
		int[] k = Game.keyCodes;
		int y = k[2] + k[4] / 2;
		for (int i = 0; i < 12 && Game.capWidth != t; i++) {
			int from = k[1] + k[3] * (Game.capWidth < t ? 3 : 1) / 4;
			int to = k[1] + k[3] / 2;
			GameDriver.swipe(from, to, y);
			sleep(300);
		}
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(29));
	}

	/** From the level or tier picker, with tier 0 and tier 1's levels 0-2 passed: into tier 1. */
	static void openTier1() {
		for (int level = 0; level < 5; level++) {
			Game.bestScores[0][level] = Game.colorTable[0][level][25];
		}
		for (int level = 0; level < 3; level++) {
			Game.bestScores[1][level] = Game.colorTable[1][level][25];
		}
		toTierPicker();
		openTier(1);
	}

	/** From the level picker back to the tier picker; in the tier picker, nothing. */
	static void toTierPicker() {
		if (Game.bonus == 29) {
			GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(28));
		}
	}

	/** In the level picker: taps band b (once to pick, once to start) and goes past the loading state into the stage. */
	static void startBand(int band) {
		int[] v = Game.venueListRect;
		GameDriver.tapUntil(v[1] + v[3] * (2 * band + 1) / 10, v[2] + v[4] / 2, () -> Game.bonus == 4);
		int stage = Game.lastChoice;
		// A tap is kept until the loading state reads it, so the tap waits for the loading to end: a
		// second tap would reach the stage.
		assertTrue("loaded", Emulator.waitFor(() -> Game.isLoaded, 20000));
		GameDriver.tapUntil(Game.selectRect, () -> Game.bonus != 4);
		assertTrue("stage " + stage + " entered", Emulator.waitFor(() -> GameDriver.entered(stage), 20000));
	}

	/** Waits for the stage result (30). */
	static void awaitResult(long ms) {
		assertTrue("stage result, in state " + Game.bonus, Emulator.waitFor(() -> GameDriver.entered(30), ms));
		sleep(300);
	}

	/**
	 * From the stage result: back, through any achievement popups (each of which pays its coins)
	 * and the loading state, to where it leads: the level picker, the tier picker after a tier's
	 * last level was won, or the ending. Returns that state.
	 */
	static int backFromResult() {
		GameDriver.tapUntil(Game.backRect, () -> Game.bonus != 30);
		while (Emulator.waitFor(() -> GameDriver.entered(35), 1000)) {
			int id = Game.currentAchievement;
			int left = Game.queuedCount;
			GameDriver.tapUntil(Game.leftKeys, () -> Game.bonus != 35 || Game.currentAchievement != id || Game.queuedCount != left);
		}
		if (Game.bonus == 4) {
			GameDriver.tapUntil(Game.selectRect, () -> Game.bonus != 4);
		}
		assertTrue("a picker or the ending after the result", Emulator.waitFor(() -> GameDriver.entered(29) || GameDriver.entered(28) || GameDriver.entered(41), 3000));
		return Game.bonus;
	}

	/** Stars of a score on a level, by the level's thresholds (columns 25 to 27 of its row). */
	static int stars(int tier, int level, int score) {
		int[] row = Game.colorTable[tier][level];
		return score >= row[25] ? 3 : score >= row[26] ? 2 : score >= row[27] ? 1 : 0;
	}

	/**
	 * Plays a card round as seat 0 until it leaves state 15. Each turn it taps a card it may play
	 * (while toWin holds or the hand is full) or else the draw button, which plays a drawn card that
	 * fits; a wild card's colour is the one it holds most of. Dialogs are confirmed, a draw-four is not challenged.
	 */
	static void playRound(BooleanSupplier toWin, long ms) {
		long end = System.currentTimeMillis() + ms;
		int[][] colourRegions = {Game.leftRegion, Game.paletteH, Game.downRegion, Game.paletteE, Game.leftRegion};
		int misses = 0;
		while (Game.bonus == 15 && System.currentTimeMillis() < end) {
			sleep(100);
			Player me = Game.players == null ? null : Game.players[0];
			if (Game.exitRequested2) {
				tapLowerChoice();
				sleep(300);
			} else if (me == null || me.hand == null || Game.currentPlayer != 0) {
				continue;
			} else if (Game.state == 4 && Game.setupStep == 1 && Game.choiceEnabled) {
				int[] n = new int[5];
				int most = 1;
				for (Unit u = me.hand.head; u != null; u = u.nextUnit) {
					n[u.side]++;
					most = u.side > 0 && n[u.side] > n[most] ? u.side : most;
				}
				tapMiddle(colourRegions[most]);
			} else if (Game.state == 19) {
				Emulator.tap(Game.paletteO[1] + Game.paletteO[3] * 3 / 4, Game.paletteO[2] + Game.paletteO[4] / 2);
			} else if (Game.state == 6 && Game.clickCount == 0) {
				tapMiddle(Game.declineKeys);
			} else if (Game.state == 8 && Game.aiStep == 2) {
				tapMiddle(Game.confirmKeys);
			} else if (Game.state == 5) {
				Emulator.tap(Game.playKeys[1], Game.playKeys[2]);
			} else if (Game.state == 1 && Game.frameCounter == 0 && !me.turnDone && Game.activeTrick == null && Game.pendingState == -1
					&& Game.nameA == "" && Game.hintText == "" && Game.announceText == "" && !me.pendingDraw && !moving(me)) {
				int size = me.hand.size;
				Unit pick = null;
				// With 20 cards the draw button waits while a card fits: one is played.
				for (Unit u = me.hand.head; u != null && (toWin.getAsBoolean() && misses < 3 || size >= 20); u = u.nextUnit) {
					pick = u.mode > 0 && (pick == null || pick.type >= 13) ? u : pick;
				}
				BooleanSupplier moved = () -> me.hand.size != size || Game.currentPlayer != 0 || Game.state != 1;
				if (pick == null) {
					tapMiddle(Game.paletteA);
				}
				// A first tap on the card's visible strip puts the cursor on it, a tap on the play
				// box plays it.
				for (int tap = 0; tap < 2 && pick != null && !moved.getAsBoolean(); tap++) {
					Unit card = pick;
					if (me.cursorIndex == card.slot && Emulator.waitFor(() -> !me.dirty && Game.boxX == card.posX, 1000)) {
						GameDriver.tapPlayBox();
					} else {
						GameDriver.tapCard(card);
					}
					Emulator.waitFor(moved, 400);
				}
				misses = Emulator.waitFor(moved, 800) ? 0 : misses + 1;
			}
		}
	}

	private static boolean moving(Player p) {
		for (Unit u = p.hand.head; u != null; u = u.nextUnit) {
			if (u.moving) {
				return true;
			}
		}
		return false;
	}

	static void tapMiddle(int[] r) {
		Emulator.tap(r[1] + r[3] / 2, r[2] + r[4] / 2);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
