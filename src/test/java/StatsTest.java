import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statistic shown under text 321: the elimination challenge (career tier 1, level 4, mode 3)
 * keeps seat 0's bonus there (highScore) when a round of it ends with a seat knocked out.
 */
public class StatsTest {
	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void anEliminationRoundKeepsSeat0sBonus() {
		// Passes on tier 0 and on tier 1's levels 0-3 open tier 1 and its level 4.
		for (int l = 0; l < 5; l++) {
			Game.bestScores[0][l] = Game.colorTable[0][l][25];
			Game.bestScores[1][l] = l < 4 ? Game.colorTable[1][l][25] : 0;
		}
		assertEquals(3, Game.colorTable[1][4][0]);
		int[] choice = Game.choiceRect;
		int lowerChoiceX = choice[1] + choice[3] / 2;
		int lowerChoiceY = choice[2] + choice[4] * 3 / 4;
		// Career on a first visit: the tutorial offer, declined; the name, kept; the shop's
		// welcome; back to the tier picker; a drag to the left highlights tier 1, a tap opens it;
		// the last band, level 4, is tapped to pick and to start.
		GameDriver.tapUntil(Game.menuItem1Rect, () -> Game.exitRequested2);
		GameDriver.tapUntil(lowerChoiceX, lowerChoiceY, () -> GameDriver.entered(37));
		GameDriver.tapUntil(Game.thirdArea, () -> GameDriver.entered(12));
		assertTrue("shop's welcome", Emulator.waitFor(() -> Game.exitRequested2, 3000));
		GameDriver.tapUntil(lowerChoiceX, lowerChoiceY, () -> !Game.exitRequested2);
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(28));
		Emulator.pointerPress(200, 130);
		for (int x = 180; x >= 150; x -= 15) {
			Emulator.waitFor(() -> false, 120);
			Emulator.pointerDrag(x, 130);
		}
		Emulator.waitFor(() -> false, 120);
		Emulator.pointerRelease(150, 130);
		assertTrue("tier 1 highlighted", Emulator.waitFor(() -> Game.capWidth == 1, 2000));
		GameDriver.tapUntil(240, 130, () -> GameDriver.entered(29));
		int[] levels = Game.venueListRect;
		GameDriver.tapUntil(levels[1] + levels[3] * 9 / 10, levels[2] + levels[4] / 2, () -> Game.bonus == 4);
		assertEquals(4, Game.bonusLevel);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(15));
		assertTrue("dealt, seat 0 to play", Emulator.waitFor(() -> Game.state == 1 && Game.currentPlayer == 0, 20000));
		assertEquals(0, Game.highScore);

		// To keep the test short, the round ends here as the game marks a seat that has emptied
		// its hand (seat 0, which then ranks first), with seat 0 having made two combos. The end
		// knocks the last seat out (text 315) and keeps seat 0's bonus in highScore.
		Player me = Game.players[0];
		me.sideBetCount = 2;
		Game.pendingPlayer = me;
		assertTrue("a seat knocked out", Emulator.waitFor(() -> Game.exitRequested2, 3000));
		assertEquals(20, Game.bannerY);
		assertEquals(100 * me.cardCount, Game.highScore);
		assertTrue(Game.highScore > 0);
		assertEquals("Best bonus, last elimination", Viewport.getString(321));
		assertEquals("", GameDriver.thrown());
	}
}
