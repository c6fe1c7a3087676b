import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real MIDlet started headless: the game's loop runs the boot states and reaches the main
 * menu, and a screen shows a text of "/EN" with its placeholder filled by the game's formatter.
 */
public class GameBootTest {
	private static int[] cameFrom;
	private static String thrownInBoot;

	@BeforeClass
	public static void boot() {
		cameFrom = GameDriver.bootToMainMenu();
		thrownInBoot = GameDriver.thrown();
	}

	@Test
	public void loopRunsStateOneThenLoadingAndTitlePromptToMainMenu() {
		// States 2, 3 and 6 were entered from 1, 2 and 3: state 1 ran and asked for 2, and the
		// touch on the title's prompt led from 3 to the main menu.
		assertArrayEquals(new int[] {1, 2, 3}, cameFrom);
		assertEquals("", thrownInBoot);
		assertTrue("boot loaded the texts", Viewport.getString(91) != null);
	}

	@Test
	public void aboutScreenFillsTheVersionIntoText91() {
		// Main menu -> options (11) -> the row of text 49 -> about (18).
		GameDriver.tapUntil(Game.menuItem5Rect, () -> GameDriver.entered(11));
		assertTrue("options listed", Emulator.waitFor(() -> GameDriver.rowOf(49) >= 0, 3000));
		// The first tap on a row selects it, the next one confirms it.
		GameDriver.tapUntil(Game.cameraPath[GameDriver.rowOf(49)], () -> GameDriver.entered(18));

		String text = Viewport.getString(91);
		assertTrue(text.contains("{0}"));
		// No descriptor gives MIDlet-Version here, so the game fills in its own 1.0.0.
		assertEquals(text.replace("{0}", "1.0.0"), Game.animName);
		assertEquals("", GameDriver.thrown());
	}
}
