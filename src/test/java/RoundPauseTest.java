import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick game paused from inside the round: the pause key (-2, drawn as the right soft key) opens
 * the pause menu where it is drawn, and Resume goes on with the same turn, hands, pile and stock.
 */
public class RoundPauseTest {
	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void pauseKeyOpensThePauseMenuWhereDrawnAndResumeKeepsTheTurnAndHands() {
		GameDriver.tapUntil(Game.menuItem0Rect, () -> Game.bonus == 4);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(15));
		// The deal is over and seat 0, the player, has its turn: the round waits for a tap.
		assertTrue("seat 0's turn", Emulator.waitFor(RoundPauseTest::playerToPlay, 20000));
		sleep(1000);
		assertTrue("seat 0's turn still", playerToPlay());
		int[] hands = hands();
		Unit top = Game.currentTrack.tail;
		int stock = Game.activeItem.size;

		// The round draws its pause key on the right; leftKeys (action 18) lies there.
		assertEquals(-2, Game.lastAction2);
		assertEquals(ScreenLayout.screenWidth, Game.leftKeys[1] + Game.leftKeys[3]);
		GameDriver.tapUntil(Game.leftKeys, () -> GameDriver.entered(14));
		assertTrue("pause menu listed", Emulator.waitFor(() -> GameDriver.rowOf(85) >= 0, 3000));
		GameDriver.tapUntil(Game.cameraPath[GameDriver.rowOf(85)], () -> GameDriver.entered(15));

		sleep(1500);
		assertTrue("seat 0's turn after resume", playerToPlay());
		assertArrayEquals(hands, hands());
		assertSame(top, Game.currentTrack.tail);
		assertEquals(stock, Game.activeItem.size);
		assertEquals("", GameDriver.thrown());
	}

	private static boolean playerToPlay() {
		return Game.bonus == 15 && Game.state == 1 && Game.pendingState == -1 && Game.currentPlayer == 0 && Game.players[0] != null
				&& Game.players[0].type == 0 && Game.players[0].hand.size > 0;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static int[] hands() {
		int[] h = new int[4];
		for (int i = 0; i < 4; i++) {
			h[i] = Game.players[i].hand.size;
		}
		return h;
	}
}
