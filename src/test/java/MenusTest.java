import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus by taps on one boot, each job from the main menu and back to it, in this order: the
 * shop, the name entry, the options (one tap selects a row, the next confirms; reset only after
 * "Yes", which undoes the shop's and the name's changes), and last the exit dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	@BeforeClass
	public static void boot() {
		GameDriver.bootToMainMenu();
	}

	@Test
	public void a_shopBuysAndEquipsAndLeavesByTheBackKey() {
		GameDriver.tapUntil(Game.menuItem4Rect, () -> GameDriver.entered(12));
		int category = Game.t2Max;
		int coins = Game.cardXPositions[0];
		int worn = Game.sectionBuffer[0];
		int forSale = Game.sectionBuffer[1];
		int price = Game.cardCacheTable[category][forSale][3];
		// Entry states: 3 for sale, 2 owned, 1 worn.
		assertEquals(1, Game.fromCardPile[category][worn]);
		assertEquals(3, Game.fromCardPile[category][forSale]);

		tapSlot(1, () -> Game.fromCardPile[category][forSale] == 1);
		assertEquals(coins - price, Game.cardXPositions[0]);
		assertEquals(2, Game.fromCardPile[category][worn]);
		tapSlot(0, () -> Game.fromCardPile[category][worn] == 1);
		assertEquals(2, Game.fromCardPile[category][forSale]);
		assertEquals(coins - price, Game.cardXPositions[0]);

		// A tab shorter than a page (four table colours): it draws only its own entries, and a
		// swipe to the left, which pages forward, keeps it at offset 0.
		int[][] colours = Game.cardCacheTable[7];
		byte[] colourStates = Game.fromCardPile[7];
		Game.cardCacheTable[7] = java.util.Arrays.copyOf(colours, 4);
		Game.fromCardPile[7] = java.util.Arrays.copyOf(colourStates, 4);
		int[] tabs = Game.tabStripRect;
		GameDriver.tapUntil(tabs[1] + tabs[3] * 9 / 10, tabs[2] + tabs[4] / 2, () -> Game.t2Cur == 4);
		int[] grid = Game.swipeRect;
		int x = grid[1] + grid[3] / 2;
		GameDriver.swipe(x, x - 120, grid[2] + grid[4] / 2);
		Emulator.waitFor(() -> Game.curDiscardX != 0, 1000);
		assertEquals(0, Game.curDiscardX);
		assertEquals("", GameDriver.thrown());
		Game.cardCacheTable[7] = colours;
		Game.fromCardPile[7] = colourStates;

		// The middle of the back key, clear of the grid's touch area.
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(6));
	}

	@Test
	public void b_nameEntryRefusesAnEmptyNameAndKeepsATypedOne() {
		GameDriver.tapUntil(Game.menuItem8Rect, () -> GameDriver.entered(39));
		GameDriver.tapUntil(Game.anchorSizes, () -> GameDriver.entered(37));
		for (int n = 0; n < 10 && !Game.musicTitle.isEmpty(); n++) {
			GameDriver.tap(Game.secondArea);
			Emulator.waitFor(() -> false, 150);
		}
		assertEquals("", Game.musicTitle);
		GameDriver.tap(Game.thirdArea);
		Emulator.waitFor(() -> false, 500);
		assertEquals("empty name refused", 37, Game.bonus);

		for (char c : "ROBIN".toCharArray()) {
			int length = Game.musicTitle.length();
			tapKey(c);
			assertTrue(Emulator.waitFor(() -> Game.musicTitle.length() > length, 1000));
		}
		assertEquals("ROBIN", Game.musicTitle);
		GameDriver.tapUntil(Game.thirdArea, () -> GameDriver.entered(39));
		assertEquals("ROBIN", Game.playerNames[0]);
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(6));
	}

	@Test
	public void c_optionsRowIsSelectedByOneTapConfirmedByTheNextAndResetOnlyAfterYes() {
		GameDriver.tapUntil(Game.menuItem5Rect, () -> GameDriver.entered(11));
		int[] music = Game.cameraPath[GameDriver.rowOf(23)];
		boolean on = Game.assetsLoaded;
		GameDriver.tap(music);
		assertTrue(Emulator.waitFor(() -> Game.cursor == Game.bonusPoints + GameDriver.rowOf(23), 1000));
		Emulator.waitFor(() -> false, 300);
		assertEquals("one tap only selects", on, Game.assetsLoaded);
		GameDriver.tapUntil(music, () -> Game.assetsLoaded != on);
		GameDriver.tapUntil(music, () -> Game.assetsLoaded == on);

		for (int n = 0; n < 6 && GameDriver.rowOf(77) < 0; n++) {
			GameDriver.tap(Game.rightArrowRect);
			Emulator.waitFor(() -> false, 300);
		}
		int[] reset = Game.cameraPath[GameDriver.rowOf(77)];
		GameDriver.tap(reset);
		Emulator.waitFor(() -> false, 400);
		assertFalse("one tap only selects", Game.exitRequested2);
		GameDriver.tapUntil(reset, () -> Game.exitRequested2);
		assertEquals(78, Game.dialogArg);
		int coins = Game.cardXPositions[0];
		GameDriver.tapChoice(false, () -> !Game.exitRequested2);
		assertEquals("No keeps the coins", coins, Game.cardXPositions[0]);
		assertEquals("ROBIN", Game.playerNames[0]);

		GameDriver.tapUntil(reset, () -> Game.exitRequested2);
		GameDriver.tapChoice(true, () -> Game.exitRequested2 && Game.dialogArg == 79);
		assertEquals(500, Game.cardXPositions[0]);
		assertEquals("PLAYER", Game.playerNames[0]);
		GameDriver.tapChoice(false, () -> !Game.exitRequested2);
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(6));
	}

	@Test
	public void d_exitStaysOnNoAndEndsOnYes() {
		GameDriver.tapUntil(Game.menuItem6Rect, () -> Game.exitRequested2);
		assertEquals(30, Game.dialogArg);
		GameDriver.tapChoice(false, () -> !Game.exitRequested2);
		int tick = Game.animationTick;
		assertTrue("still running after No", Emulator.waitFor(() -> Game.animationTick > tick + 5, 2000));
		assertEquals(6, Game.bonus);

		GameDriver.tapUntil(Game.menuItem6Rect, () -> Game.exitRequested2);
		GameDriver.tapChoice(true, MenusTest::stopped);
		assertEquals("", GameDriver.thrown());
	}

	/** True when the frame loop has run no frame for half a second. */
	private static boolean stopped() {
		int tick = Game.animationTick;
		return !Emulator.waitFor(() -> Game.animationTick != tick, 500);
	}

	/** Taps grid position p (0 to 5: two rows, three columns) of the shop's page, in its confirm band. */
	private static void tapSlot(int p, java.util.function.BooleanSupplier done) {
		int[] r = Game.swipeRect;
		int x = r[1] + r[3] * (2 * (p / 2) + 1) / 6;
		int y = r[2] + r[4] * (p % 2 == 0 ? 3 : 7) / 8;
		GameDriver.tapUntil(x, y, done);
	}

	/** Taps the key of letter c on the name entry's keyboard: rows of 10, 9 and 8 keys. */
	private static void tapKey(char c) {
		int k = "QWERTYUIOPASDFGHJKLZXCVBNM".indexOf(c);
		int row = k < 10 ? 0 : k < 19 ? 1 : 2;
		int column = k - (row == 0 ? 0 : row == 1 ? 10 : 19);
		Emulator.tap(Game.anchorHeight + row * Game.anchorOffset / 2 + column * Game.anchorOffset + Game.anchorOffset / 2,
				Game.anchorGap + row * Game.anchorScale + Game.anchorScale / 2);
	}
}
