import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A custom game (seat setup, state 40) with seats chosen by taps: Player 1, CPU 2, Player 3,
 * CPU 4. The round is played by those seats: each Player seat's turn comes after the hand-over
 * screen and is played from the bottom by taps. Its end, which names the winner, leads to the
 * podium (31) and from there to the main menu.
 */
public class CustomSeatsTest {
	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void chosenSeatsPlayTheRoundAndItsEndLeadsToThePodium() {
		int played = Game.failures;
		GameDriver.tapUntil(Game.menuItem2Rect, () -> GameDriver.entered(40));
		GameDriver.tapUntil(Game.cameraPath[1], () -> Game.indexList[1] == 1);
		GameDriver.tapUntil(Game.cameraPath[3], () -> Game.indexList[3] == 1);
		// Start is the key drawn on the right (text 13), action 18 of leftKeys.
		assertEquals(13, Game.lastAction2);
		GameDriver.tapUntil(Game.leftKeys, () -> Game.bonus == 4);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(15));
		assertTrue("dealt", Emulator.waitFor(() -> Game.state == 1 && Game.players[3] != null, 20000));
		assertArrayEquals(new int[] {0, 1, 0, 1}, new int[] {Game.players[0].type, Game.players[1].type, Game.players[2].type, Game.players[3].type});

		// Seat 0 draws by a tap on the draw button when its turn waits. Before each Player seat's
		// turn the hand-over (state 8) waits for a tap on it; seat 2 then plays from the bottom: a
		// card picked by a tap on it and played on the play box, and the computer does not play it.
		boolean handedOverTo2 = false;
		boolean seat2Played = false;
		long end = System.currentTimeMillis() + 60000;
		while (!seat2Played && System.currentTimeMillis() < end) {
			int seat = Game.currentPlayer;
			handedOverTo2 |= seat == 2 && Game.bonus == 15 && Game.state == 8 && Game.aiStep == 2;
			if (!waitsForTap(seat)) {
				answerQuestion(seat);
				sleep(50);
			} else if (seat == 2) {
				assertTrue("hand-over before seat 2's turn", handedOverTo2);
				Player p = Game.players[2];
				assertEquals("seat 2 plays from the bottom", 0, p.hand.layoutMode);
				sleep(1500);
				assertEquals("seat to play", 2, Game.currentPlayer);
				Unit fit = p.hand.head;
				while (fit != null && fit.mode == 0) {
					fit = fit.nextUnit;
				}
				if (fit == null) {
					GameDriver.tapUntil(Game.paletteA, () -> !waitsForTap(2));
					continue;
				}
				Unit card = fit;
				if (p.cursorIndex != card.slot) {
					GameDriver.tapCard(card);
					assertTrue("card picked by a tap", Emulator.waitFor(() -> p.cursorIndex == card.slot, 1000));
				}
				Emulator.waitFor(() -> !p.dirty && Game.boxX == card.posX, 2000);
				GameDriver.tapPlayBox();
				assertTrue("seat 2's card played", Emulator.waitFor(() -> Game.currentTrack.tail == card, 3000));
				seat2Played = true;
			} else {
				GameDriver.tapUntil(Game.paletteA, () -> !waitsForTap(seat));
			}
		}
		assertTrue("seat 2 played", seat2Played);

		// To keep the test short, the round ends here as the game marks a seat that has emptied
		// its hand, once the round has had what it asks after seat 2's card (a colour, a hand-over).
		// Its message, answered by a tap, leads to the podium (not to results, 30).
		Game.pendingPlayer = Game.players[2];
		end = System.currentTimeMillis() + 10000;
		while (!Game.exitRequested2 && System.currentTimeMillis() < end) {
			answerQuestion(Game.currentPlayer);
			sleep(50);
		}
		assertTrue("winner named", Game.exitRequested2);
		GameDriver.tapChoice(false, () -> GameDriver.entered(31));
		// The podium counts the custom game in the statistic shown under text 414.
		assertEquals(played + 1, Game.failures);
		assertEquals("Custom games played", Viewport.getString(414));
		// The podium leads to the main menu through the loading screen, which waits for a tap.
		GameDriver.tapUntil(Game.leftKeys, () -> Game.bonus == 4);
		assertEquals(6, Game.lastChoice);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(6));
		assertEquals("", GameDriver.thrown());
	}

	/** Answers what the round asks a Player seat: the hand-over (8), play a drawn wild (19), a colour (4), no challenge (6). */
	private static void answerQuestion(int seat) {
		if (Game.bonus != 15 || Game.players[seat].type != 0 || Game.exitRequested2) {
			return;
		}
		if (Game.state == 8 && Game.aiStep == 2) {
			GameDriver.tapUntil(Game.confirmKeys, () -> Game.state != 8);
		} else if (Game.state == 19) {
			GameDriver.tapUntil(Game.paletteO, () -> Game.state != 19);
		} else if (Game.state == 4 && Game.setupStep == 1 && Game.choiceEnabled) {
			GameDriver.tapUntil(Game.paletteE, () -> Game.state != 4 || Game.setupStep != 1);
		} else if (Game.state == 6) {
			GameDriver.tapUntil(Game.declineKeys, () -> Game.state != 6);
		}
	}

	/** Seat's turn, with no penalty, skip or message pending and nothing moving: the round waits for the seat's taps. */
	private static boolean waitsForTap(int seat) {
		Player p = Game.players[seat];
		return Game.bonus == 15 && Game.state == 1 && Game.pendingState == -1 && Game.currentPlayer == seat && p.type == 0 && !p.turnDone
				&& !p.mustPass && !p.pendingDraw && Game.frameCounter <= 0 && Game.activeTrick == null && Game.pendingPlayer == null
				&& !Game.exitRequested2 && "".equals(Game.announceText) && "".equals(Game.hintText) && "".equals(Game.nameA);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
