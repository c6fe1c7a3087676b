import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A statistic by play: a custom game (main menu item 2, seat setup in state 40) played to its end
 * by taps ends on the podium (31), which counts it in the statistic the statistics screen shows
 * under text 414.
 */
public class StatsTest {
	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void customGamePlayedToItsEndIsCounted() {
		int before = Game.failures;
		GameDriver.tapUntil(Game.menuItem2Rect, () -> GameDriver.entered(40));
		// Start, with the seats as they are, by the left soft key.
		GameDriver.tapUntil(Game.leftKeys, () -> Game.bonus == 4);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(15));
		GameDriver.playRound(240000);
		assertTrue("podium after the round", Emulator.waitFor(() -> GameDriver.entered(31), 3000));
		assertEquals(before + 1, Game.failures);
		assertEquals("Custom games played", Viewport.getString(414));
		// The podium leads back to the main menu, through the loading state; of the taps it reads
		// only the left soft key's region, though it shows no soft key.
		GameDriver.tapUntil(Game.leftKeys, () -> Game.bonus == 4);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(6));
		assertEquals("", GameDriver.thrown());
	}
}
