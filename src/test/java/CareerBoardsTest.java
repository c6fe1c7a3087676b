import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career's bonus boards, played by taps from one boot: tier 0's memory level won, whose
 * achievement popup pays its coins and whose "next" starts the path level; the path level; tier
 * 1's piles level. Saved progress fields are set only to reach a level; each board is played.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerBoardsTest {

	@BeforeClass
	public static void bootToTheMemoryLevel() {
		GameDriver.bootToMainMenu();
		Career.enter();
		Game.bestScores[0][0] = Game.colorTable[0][0][27];
		Career.openTier(0);
		Career.startBand(2);
	}

	@Test
	public void a_memoryWonGivesThreeStarsItsAchievementPaysAndNextStartsTheNextLevel() {
		assertEquals(16, Game.bonus);
		// Pairs are picked by what the cards are; a picked pair stays face up (owner 1).
		long end = System.currentTimeMillis() + 60000;
		while (Game.bonus == 16 && System.currentTimeMillis() < end) {
			if (Game.exitRequested2) {
				Career.tapLowerChoice();
			} else if (!Game.isPressed && !Game.firstPress && !Game.finished) {
				pickPair();
			}
			Career.sleep(200);
		}
		Career.awaitResult(5000);
		int score = Game.cardWidths[0];
		assertEquals(3, Career.stars(0, 2, score));
		assertEquals(score, Game.bestScores[0][2]);
		assertTrue("next allowed", Game.bonusMode);
		int coins = Game.cardXPositions[0];
		assertTrue("achievement queued", Game.queuedCount > 0);
		GameDriver.tapUntil(Game.leftKeys, () -> GameDriver.entered(35));
		int id = Game.currentAchievement;
		assertEquals("coins of achievement " + id, coins + Math.max(0, Game.achievementRules[id][0]), Game.cardXPositions[0]);
		while (Game.bonus == 35) {
			int left = Game.queuedCount;
			GameDriver.tapUntil(Game.leftKeys, () -> Game.bonus != 35 || Game.queuedCount != left);
		}
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(17));
		assertEquals(3, Game.bonusLevel);
	}

	@Test
	public void b_pathLevelPlaysToItsResult() {
		assertTrue(Emulator.waitFor(() -> Game.cells != null, 3000));
		// Chains of neighbouring cards of one colour or number, drawn by dragging, until the clock runs out.
		long end = System.currentTimeMillis() + 200000;
		while (Game.bonus == 17 && System.currentTimeMillis() < end) {
			if (Game.exitRequested2) {
				Career.tapLowerChoice();
				Career.sleep(300);
			} else {
				dragChain();
				assertTrue("the cleared cells refilled with the deal's sides", dealtSides(Game.cells));
			}
		}
		Career.awaitResult(5000);
		int score = Game.cardWidths[0];
		assertTrue("a chain scored", score > 0);
		assertEquals(score, Game.bestScores[0][3]);
		assertEquals("next allowed", Career.stars(0, 3, score) > 0, Game.bonusMode);
		assertEquals(29, Career.backFromResult());
	}

	@Test
	public void c_pilesLevelPlaysToItsResult() {
		Career.openTier1();
		Career.startBand(3);
		assertEquals(34, Game.bonus);
		assertTrue(Emulator.waitFor(() -> Game.musicTracks != null, 3000));
		// A pile's top card that fits the open card is played, else a card is turned up.
		long end = System.currentTimeMillis() + 120000;
		while (Game.bonus == 34 && System.currentTimeMillis() < end) {
			Career.sleep(150);
			if (Game.exitRequested2) {
				Career.tapLowerChoice();
			} else if (Game.lastEvent == -1 && Game.musicPanel != null && Game.musicTracks != null) {
				Unit open = Game.musicPanel.tail;
				Unit fit = null;
				for (int i = 0; i < Game.trackCount && open != null; i++) {
					Unit top = Game.musicTracks[i].tail;
					fit = top != null && (top.type == open.type || top.side == open.side) ? top : fit;
				}
				if (fit != null) {
					Emulator.tap(fit.posX + Unit.cellWidth / 2, fit.posY + Unit.cellHeight / 2);
				} else if (Game.remainingTurns > 0) {
					Career.tapMiddle(Game.overlayRect);
				}
			}
		}
		Career.awaitResult(5000);
		int score = Game.cardWidths[0];
		assertEquals(score, Game.bestScores[1][3]);
		assertEquals("next allowed", Career.stars(1, 3, score) > 0, Game.bonusMode);
		assertEquals("", GameDriver.thrown());
	}

	/**
	 * Turns a face-down cell whose card is face up in another cell (a pick left half made), else
	 * two face-down cells of one card, each tap waiting for its cell to turn.
	 */
	private static void pickPair() {
		int[] first = null;
		for (int r = 0; r < Game.gridRows; r++) {
			for (int c = 0; c < Game.endIndex; c++) {
				for (int r2 = 0; r2 < Game.gridRows; r2++) {
					for (int c2 = 0; c2 < Game.endIndex; c2++) {
						if ((r2 != r || c2 != c) && Game.cellOwners[r2][c2] != 1 && same(Game.cells[r][c], Game.cells[r2][c2])) {
							if (Game.cellOwners[r][c] == 1) {
								tapCell(r2, c2);
								return;
							}
							first = first == null ? new int[] {r, c, r2, c2} : first;
						}
					}
				}
			}
		}
		if (first != null) {
			tapCell(first[0], first[1]);
			tapCell(first[2], first[3]);
		}
	}

	private static boolean same(Unit a, Unit b) {
		return a.type == b.type && a.side == b.side;
	}

	private static void tapCell(int r, int c) {
		Unit u = Game.cells[r][c];
		int before = Game.cellOwners[r][c];
		Emulator.tap(u.posX + Game.cellWidth / 2, u.posY + Game.cellHeight / 2);
		Emulator.waitFor(() -> Game.bonus != 16 || Game.cellOwners[r][c] != before, 1000);
	}

	/** Whether every cell of the board holds a side the board is dealt with, 0 to 2; true once the board is gone. */
	private static boolean dealtSides(Unit[][] cells) {
		for (int r = 0; cells != null && r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null && cells[r][c].side > 2) {
					return false;
				}
			}
		}
		return true;
	}

	/** Drags along a chain that each next neighbour (8 ways) continues by colour or number, from the first cell that has one. */
	private static void dragChain() {
		for (int r = 0; r < Game.gridRows; r++) {
			for (int c = 0; c < Game.endIndex; c++) {
				boolean[][] used = new boolean[Game.gridRows][Game.endIndex];
				int[] at = {r, c};
				Emulator.pointerPress(centreX(at), centreY(at));
				used[r][c] = true;
				int length = 1;
				for (int[] next = neighbour(at, used); next != null && length < 8; next = neighbour(at, used)) {
					Career.sleep(150);
					at = next;
					used[at[0]][at[1]] = true;
					Emulator.pointerDrag(centreX(at), centreY(at));
					length++;
				}
				Career.sleep(150);
				Emulator.pointerRelease(centreX(at), centreY(at));
				Career.sleep(300);
				if (length > 1 || Game.bonus != 17 || Game.exitRequested2) {
					return;
				}
			}
		}
	}

	private static int[] neighbour(int[] at, boolean[][] used) {
		Unit a = Game.cells[at[0]][at[1]];
		for (int r = Math.max(0, at[0] - 1); r <= Math.min(Game.gridRows - 1, at[0] + 1); r++) {
			for (int c = Math.max(0, at[1] - 1); c <= Math.min(Game.endIndex - 1, at[1] + 1); c++) {
				Unit b = Game.cells[r][c];
				if (!used[r][c] && (b.type == a.type || b.side == a.side)) {
					return new int[] {r, c};
				}
			}
		}
		return null;
	}

	private static int centreX(int[] at) {
		return Game.cells[at[0]][at[1]].posX + Game.cellWidth / 2;
	}

	private static int centreY(int[] at) {
		return Game.cells[at[0]][at[1]].posY + Game.cellHeight / 2;
	}
}
