import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tutorial as a new player meets it, by taps: offered on the first career visit (dialog 238),
 * declined, and not offered on the next visit; then, after a help topic's page, started from
 * help's first row, it deals, shows its hints, each closed by a tap, and is played to its end and
 * back to the main menu.
 */
public class TutorialTest {
	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void offerDeclinedIsNotShownAgainAndTutorialFromHelpRunsToItsEnd() {
		// First career visit: the offer; "No" (lower half) goes on to the first-run name entry,
		// then the shop's welcome, and back to the tier picker and the main menu.
		GameDriver.tapUntil(Game.menuItem1Rect, () -> Game.exitRequested2);
		assertEquals(238, Game.dialogArg);
		GameDriver.tapChoice(false, () -> GameDriver.entered(37));
		GameDriver.tapUntil(Game.thirdArea, () -> GameDriver.entered(12));
		assertTrue("shop's welcome", Emulator.waitFor(() -> Game.exitRequested2, 3000));
		GameDriver.tapChoice(false, () -> !Game.exitRequested2);
		// The corner of the back key, which the shop's grid area leaves free.
		GameDriver.tapUntil(Game.backRect[1] + Game.backRect[3] - 5, Game.backRect[2] + Game.backRect[4] - 5, () -> GameDriver.entered(28));
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(6));
		// Second visit: no offer, straight to the tier picker.
		GameDriver.tapUntil(Game.menuItem1Rect, () -> Game.exitRequested2 || GameDriver.entered(28));
		assertFalse("offer shown again", Game.exitRequested2);
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(6));

		// Options, help, and help's first row, which names the tutorial and starts it.
		GameDriver.tapUntil(Game.menuItem5Rect, () -> GameDriver.entered(11));
		GameDriver.tapUntil(Game.cameraPath[GameDriver.rowOf(40)], () -> GameDriver.entered(19));
		assertEquals(41, Game.levelData2[0] & 268435455);
		assertTrue(Viewport.getString(41).contains("Tutorial"));
		// Opening a topic draws its first page with that page's own body text; then back to the list.
		GameDriver.tapUntil(Game.cameraPath[GameDriver.rowOf(43)], () -> Game.viewingHelpPage);
		assertTrue("page body", Emulator.waitFor(() -> Game.animName != null
				&& Game.animName.replace('\n', ' ').equals(Viewport.getString(Game.visibleHelpPages[0][4])), 2000));
		GameDriver.tapUntil(Game.backRect, () -> !Game.viewingHelpPage);
		GameDriver.tapUntil(Game.cameraPath[0], () -> Game.bonus == 4);
		assertTrue(Game.aiTurn);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(15));
		// Dealt to two seats, 4 cards each, before the first hint.
		assertTrue(Emulator.waitFor(() -> Game.isCancelPressed, 5000));
		assertEquals("4 2 4 2", Game.players[0].hand.size + " " + Game.players[1].type + " " + Game.players[2].hand.size + " " + Game.players[3].type);

		List<Integer> hints = GameDriver.playRound(150000);
		assertEquals("first hint", 240, (int) hints.get(0));
		assertEquals("last hint", 247, (int) hints.get(hints.size() - 1));
		// The end: the loading state leads to the main menu, the tutorial flag cleared.
		assertEquals(6, Game.lastChoice);
		assertFalse(Game.aiTurn);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(6));
		assertEquals("", GameDriver.thrown());
	}
}
