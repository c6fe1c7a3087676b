import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/**
 * Drives the real game in the emulator the way a player does: by touch, since the game's menus
 * read only the pointer (its key reader idleAction gives 0). Also keeps what the game prints to
 * System.err, where its frame loop reports whatever a frame throws.
 */
final class GameDriver {
	private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	private GameDriver() {
	}

	/**
	 * Starts the MIDlet and boots it to the main menu (state 6), answering the title's prompt with
	 * a touch. Returns the state each of states 2, 3 and 6 was entered from.
	 */
	static int[] bootToMainMenu(String... options) {
		PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				errors.write(b);
			}
		}, true));
		Emulator.start(GloftUNO3.class.getName(), options);
		int[] cameFrom = new int[3];
		assertTrue("state 2 entered", Emulator.waitFor(() -> Game.bonus == 2, 5000));
		cameFrom[0] = Game.previousScreen;
		// The boot's loading state waits 6 s before the title.
		assertTrue("state 3 entered", Emulator.waitFor(() -> Game.bonus == 3, 10000));
		cameFrom[1] = Game.previousScreen;
		tapUntil(Game.selectRect, () -> entered(6));
		cameFrom[2] = Game.previousScreen;
		return cameFrom;
	}

	/** What has been written to System.err since the boot began, if it tells of an exception or error. */
	static String thrown() {
		String text = errors.toString();
		return text.contains("Exception") || text.contains("Error") ? text : "";
	}

	/** Taps the middle of a touch region of the game ({shape, x, y, width, height}) until done holds. */
	static void tapUntil(int[] region, BooleanSupplier done) {
		tapUntil(region[1] + region[3] / 2, region[2] + region[4] / 2, done);
	}

	/**
	 * Taps the point, one tap a second at most, until done holds; fails after ten taps. Then waits
	 * three frames, so that a state just entered has run its entry phase.
	 */
	static void tapUntil(int x, int y, BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			Emulator.tap(x, y);
			Emulator.waitFor(done, 1000);
		}
		assertTrue("state " + Game.bonus + " after taps at " + x + "," + y, done.getAsBoolean());
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The shown row of the list on screen (options, help, pause menu) that holds text id, or -1. */
	static int rowOf(int id) {
		for (int k = 0; Game.cameraPath != null && k < Game.cameraPath.length; k++) {
			if (Game.bonusPoints + k < Game.comboCount2 && (Game.levelData2[Game.bonusPoints + k] & 268435455) == id) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Plays seat 0's turns of a round by taps until the round leaves state 15 (or ms pass), and
	 * returns the hints shown, each closed by a tap. The hand's cursor is moved by drags onto the
	 * first card the game marks playable (mode above 0), which a tap in its box then plays; with
	 * none, the draw button. A wild card's colour: blue, the upper right quarter (the tutorial
	 * takes no other); a drawn wild: the left half of the bar (the tutorial takes no other); the
	 * last-card call: its button (playKeys); a wild +4 on seat 0: not challenged.
	 */
	static java.util.List<Integer> playRound(long ms) {
		java.util.List<Integer> hints = new java.util.ArrayList<>();
		long end = System.currentTimeMillis() + ms;
		while (Game.bonus == 15 && System.currentTimeMillis() < end) {
			Player me = Game.players[0];
			boolean mine = Game.currentPlayer == 0 && Game.pendingState == -1 && Game.activeTrick == null;
			if (Game.isCancelPressed) {
				if (hints.isEmpty() || hints.get(hints.size() - 1) != Game.infoTextId) {
					hints.add(Game.infoTextId);
				}
				// On the hint, below the last-card button in the middle.
				Emulator.tap(Game.playKeys[1], Game.playKeys[2] + 3 * Game.playKeys[3]);
			} else if (mine && Game.state == 5) {
				Emulator.tap(Game.playKeys[1], Game.playKeys[2]);
			} else if (mine && Game.state == 4 && Game.setupStep == 1) {
				Emulator.tap(Viewport.getScreenWidth() * 3 / 4, Viewport.getScreenHeight() / 4);
			} else if (mine && Game.state == 19) {
				Emulator.tap(Game.paletteO[1] + Game.paletteO[3] / 4, Game.paletteO[2] + Game.paletteO[4] / 2);
			} else if (mine && Game.state == 6) {
				tap(Game.declineKeys);
			} else if (mine && Game.state == 1 && me.hand.size > 0 && !me.turnDone && Game.frameCounter == 0) {
				int fit = 0;
				while (fit < me.hand.size && me.hand.getNode(fit).mode == 0) {
					fit++;
				}
				Unit card = me.hand.getNode(me.cursorIndex);
				if (fit == me.hand.size) {
					tap(Game.paletteA);
				} else if (me.cursorIndex != fit) {
					int x = Viewport.getScreenWidth() / 2 + (fit > me.cursorIndex ? 46 : -46);
					Emulator.pointerPress(Viewport.getScreenWidth() / 2, 140);
					Emulator.waitFor(() -> false, 60);
					Emulator.pointerDrag(x, 140);
					Emulator.waitFor(() -> false, 170);
					Emulator.pointerRelease(x, 140);
				} else if (Game.boxX == card.posX && !card.moving) {
					Emulator.tap(Game.boxX + 21, Game.boxY - 30);
				}
			}
			Emulator.waitFor(() -> false, 300);
		}
		return hints;
	}

	/** Taps the open dialog's "Yes", or its "No" or "OK", where the dialog draws it, until done holds. */
	static void tapChoice(boolean yes, BooleanSupplier done) {
		int[] p = choicePoint(yes);
		tapUntil(p[0], p[1], done);
	}

	/** Where the open dialog draws "Yes", or "No" ("OK" in a one-button dialog): points of its frame. */
	static int[] choicePoint(boolean yes) {
		Emulator.waitFor(() -> Game.animationFrames != null, 3000);
		int i = yes ? 4 : Game.bannerX == 1 ? 8 : 6;
		return new int[] {Game.animationFrames[i], Game.animationFrames[i + 1]};
	}

	/** One tap on the middle of the strip of a hand's card that the next card leaves visible, just below the play box. */
	static void tapCard(Unit card) {
		int right = card.nextUnit == null ? card.posX + Unit.cellWidth : card.nextUnit.posX;
		Emulator.tap((card.posX + right) / 2, Math.min(Game.boxY + Game.boxHalf + 1, Viewport.getScreenHeight() - 1));
	}

	/** One tap on the play box, which plays the card under the cursor. */
	static void tapPlayBox() {
		Emulator.tap(Game.boxX + Game.boxWidth / 2, Game.boxY);
	}

	/** A swipe along y from x0 to x1: a press, a drag in three steps 120 ms apart, and a release 120 ms later. */
	static void swipe(int x0, int x1, int y) {
		Emulator.pointerPress(x0, y);
		for (int step = 1; step <= 3; step++) {
			Emulator.waitFor(() -> false, 120);
			Emulator.pointerDrag(x0 + (x1 - x0) * step / 3, y);
		}
		Emulator.waitFor(() -> false, 120);
		Emulator.pointerRelease(x1, y);
	}

	/** One tap on the middle of a touch region of the game. */
	static void tap(int[] region) {
		Emulator.tap(region[1] + region[3] / 2, region[2] + region[4] / 2);
	}

	/** True once the game is in state, past the frame that switched to it. */
	static boolean entered(int state) {
		return Game.bonus == state && !Game.isGameOver;
	}
}
