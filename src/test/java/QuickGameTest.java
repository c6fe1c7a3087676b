import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick game played by taps from the main menu to its results screen. On its turns seat 0 picks
 * each card by a tap on the card's visible strip and plays it by a tap on the play box; a card that
 * does not match the pile is tried first and must be refused. A drawn wild card is kept, when the
 * game deals one, and seat 0 challenges a wild +4 twice.
 */
public class QuickGameTest {
	private static int picks;
	private static int refused;
	private static boolean everyCardPicked;
	private static int challenges;

	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void quickGameByTapsReachesItsResults() {
		GameDriver.tapUntil(Game.menuItem0Rect, () -> Game.bonus == 4 || GameDriver.entered(15));
		Emulator.waitFor(() -> GameDriver.entered(15) || Game.bonus == 4 && Game.state == 1, 30000);
		if (Game.bonus == 4) {
			GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(15));
		}
		assertEquals("board buffer", ScreenLayout.screenWidth + "x" + ScreenLayout.screenHeight,
				Game.backgroundImage.getWidth() + "x" + Game.backgroundImage.getHeight());
		long end = System.currentTimeMillis() + 300000;
		while (Game.bonus == 15 && System.currentTimeMillis() < end) {
			Player me = Game.players[0];
			if (myTurn()) {
				turn(me);
			} else if (Game.currentPlayer == 3 && Game.state == 1 && Game.frameCounter > 0 && !me.pendingWild && challenges < 2 && !me.hand.hasValueAt(14, 0, false)) {
				// As a wild +4 of seat 3 does, seat 0 is made the one to answer it, until it has
				// challenged twice: every wild +4 of a session offers the challenge.
				me.pendingWild = true;
				Emulator.waitFor(() -> Game.currentPlayer != 3, 5000);
			} else if (Game.currentPlayer == 0 && Game.state == 4 && Game.setupStep == 1 && Game.choiceEnabled) {
				tap(Game.paletteH);
			} else if (Game.currentPlayer == 0 && Game.state == 5) {
				Emulator.tap(Game.playKeys[1], Game.playKeys[2]);
				Emulator.waitFor(() -> Game.state != 5, 3000);
			} else if (Game.currentPlayer == 0 && Game.state == 6 && Game.clickCount == 0) {
				// The button drawn under text 211 (Challenge!) runs the challenge and shows its verdict.
				Emulator.tap(MenuLayout.firstOptionX, Game.acceptKeys[2] + Game.acceptKeys[4] / 2);
				assertTrue("challenge verdict shown", Emulator.waitFor(
						() -> Game.bottomText.equals(Viewport.getString(213)) || Game.bottomText.equals(Viewport.getString(214)), 3000));
				challenges++;
			} else if (Game.currentPlayer == 0 && Game.state == 19) {
				keep(me);
			} else {
				sleep(20);
			}
		}
		// The podium (31) leaves on the soft key of code 18, then the results (30).
		for (int i = 0; i < 10 && !GameDriver.entered(30); i++) {
			tap(i % 2 == 0 ? Game.leftKeys : Game.backRect);
			Emulator.waitFor(() -> GameDriver.entered(30), 1000);
		}
		assertTrue("results screen after the round, state " + Game.bonus, GameDriver.entered(30));
		assertTrue("cards picked by tap", picks > 0);
		assertTrue("a non-matching card tried", refused > 0);
		assertTrue("challenges offered to seat 0: " + challenges, challenges >= 2);
		assertEquals("", GameDriver.thrown());
	}

	/** One action of seat 0's turn: try a card that does not match, else play one that does, else draw. */
	private static void turn(Player me) {
		// The game thread points the hand at the pile just after it clears initialized: a frame later.
		sleep(150);
		if (!myTurn()) {
			return;
		}
		Emulator.waitFor(() -> !me.dirty, 2000);
		int good = -1;
		int bad = -1;
		for (Unit u = me.hand.head; u != null; u = u.nextUnit) {
			assertEquals("card " + u.type + "/" + u.side + " playable on " + Game.cursorX3 + "/" + Game.cursorY2, fits(u), u.mode > 0);
			if (fits(u) && good < 0) {
				good = u.slot;
			} else if (!fits(u) && bad < 0) {
				bad = u.slot;
			}
		}
		// On the first turn every card of the hand is picked once, from the last to the first.
		for (int k = me.hand.size - 1; !everyCardPicked && k >= 0; k--) {
			pick(me, k);
		}
		everyCardPicked = true;
		boolean onWild = Game.currentTrack.tail.type >= 13;
		// A hand of one card has nothing to pick among (selectColumnAt).
		if (bad >= 0 && me.hand.size > 1 && (refused == 0 || onWild)) {
			Unit card = pick(me, bad);
			Unit top = Game.currentTrack.tail;
			GameDriver.tapPlayBox();
			sleep(600);
			assertSame("pile after a non-matching card", top, Game.currentTrack.tail);
			assertSame("non-matching card kept", card, me.hand.getNode(card.slot));
			refused++;
			if (!onWild) {
				return;
			}
		}
		if (good >= 0) {
			int size = me.hand.size;
			pick(me, good);
			GameDriver.tapPlayBox();
			Emulator.waitFor(() -> me.hand.size != size || !myTurn(), 3000);
		} else {
			tap(Game.paletteA);
			Emulator.waitFor(() -> !myTurn(), 3000);
		}
	}

	/** Taps the visible strip of card k, just below the play box, and checks that k is picked. */
	private static Unit pick(Player me, int k) {
		Unit card = me.hand.getNode(k);
		if (me.cursorIndex != k) {
			GameDriver.tapCard(card);
			Emulator.waitFor(() -> me.cursorIndex == k, 1000);
			assertEquals("card picked by a tap on it", k, me.cursorIndex);
			picks++;
		}
		Emulator.waitFor(() -> !me.dirty && Game.boxX == card.posX, 2000);
		return card;
	}

	/** State 19 (a drawn wild): the half of the bar under text 209 (Keep) keeps it in the hand. */
	private static void keep(Player me) {
		Unit drawn = me.hand.getNode(me.playIndex);
		Unit top = Game.currentTrack.tail;
		Emulator.tap(MenuLayout.firstOptionX, Game.paletteO[2] + Game.paletteO[4] / 2);
		Emulator.waitFor(() -> Game.state != 19, 3000);
		assertSame("pile after Keep", top, Game.currentTrack.tail);
		assertSame("kept card in the hand", drawn, me.hand.getNode(drawn.slot));
	}

	private static boolean fits(Unit u) {
		return u.type >= 13 || u.type == Game.cursorX3 || u.side == Game.cursorY2;
	}

	/** Seat 0 (a person) may act: its turn in state 1, its hand pointed at the pile, nothing shown or moving. */
	private static boolean myTurn() {
		Player me = Game.players[0];
		return Game.bonus == 15 && Game.state == 1 && Game.currentPlayer == 0 && !Game.initialized && Game.pendingState == -1 && Game.frameCounter <= 0
				&& me.hand.size > 0 && Game.pendingPlayer == null && !me.turnDone && !me.mustPass && !me.pendingDraw && !me.pendingWild
				&& Game.activeTrick == null && "".equals(Game.nameA) && "".equals(Game.hintText) && "".equals(Game.announceText)
				&& Game.discardPileSprite.animation < 0 && Game.highlightSprite.animation < 0 && !Game.exitRequested2;
	}

	private static void tap(int[] region) {
		Emulator.tap(region[1] + region[3] / 2, region[2] + region[4] / 2);
		sleep(300);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
