import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career's card rounds, played by taps from one boot in this order: the tier picker's
 * buttons; tier 0's classic level lost; the level picker's bands after a stage (a showdown lost);
 * tier 0's race level won, leading to tier 1; tier 1's elimination level; tier 3's marathon, until
 * a computer seat jumps in; the last level won, leading to the ending. Saved progress fields are
 * set (as a save would hold them) only to reach a level; each stage is played.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	/**
	 * A round's score for seat 0 is the bonus of its place: 1400, 900 (400 in a showdown), 400,
	 * nothing; and 100 for each card of its combo (the cards it played last in a row).
	 */
	private static int placeBonus() {
		int rank = Game.cardDrawOrder[0];
		return (rank == 1 && Game.bonusTime == 1 ? 400 : new int[] {1400, 900, 400, 0}[rank]) + comboBonus();
	}

	/** Seat 0's combo bonus; the elimination challenge scores the best of its rounds (highScore, shown by the statistics). */
	private static int comboBonus() {
		return Game.bonusTime == 3 ? Game.highScore : 100 * Game.players[0].cardCount;
	}

	@BeforeClass
	public static void bootIntoTheTierPicker() {
		GameDriver.bootToMainMenu();
		Career.enter();
	}

	@Test
	public void a_tierPickersShopAndStatisticsButtonsOpenThem() {
		GameDriver.tapUntil(Game.bottomRect, () -> Game.bonus != 28);
		assertEquals("statistics", 39, Game.bonus);
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(28));
		GameDriver.tapUntil(Game.topRect, () -> Game.bonus != 28);
		assertEquals("shop", 12, Game.bonus);
		Career.toTierPickerFromShop();
	}

	@Test
	public void b_classicRoundLostGivesTheStarsOfItsPlaceAndLastPlaceFails() {
		Career.openTier(0);
		Career.startBand(0);
		assertEquals(0, Game.colorTable[0][0][0]);
		// Only the draw button: a drawn card that fits is played, so the hand never shrinks.
		Career.playRound(() -> false, 240000);
		Career.awaitResult(5000);
		int rank = Game.cardDrawOrder[0];
		int score = Game.cardWidths[0];
		assertTrue("seat 0 holds cards", Game.players[0].hand.size > 0);
		assertEquals("score of place " + rank, placeBonus(), score);
		assertTrue(Career.stars(0, 0, score) < 3);
		assertEquals("next allowed", rank < 3, Game.bonusMode);
		assertEquals(rank < 3 ? score : 0, Game.bestScores[0][0]);
		assertEquals(29, Career.backFromResult());
	}

	@Test
	public void c_levelPickerBandStartsTheLevelDrawnOnIt() {
		// After a stage the picker comes back on the stage's level; band 1 shows level 1.
		assertEquals(0, Game.bonusCount2);
		Career.startBand(1);
		assertEquals(1, Game.bonusLevel);
		assertEquals(Game.colorTable[0][1][0], Game.bonusTime);
		assertEquals("", GameDriver.thrown());
		Career.playRound(() -> false, 240000);
		Career.awaitResult(5000);
		// A showdown's second place (of two) gives 400 and fails.
		int score = Game.cardWidths[0];
		assertEquals(placeBonus(), score);
		assertEquals("next allowed", Game.cardDrawOrder[0] == 0, Game.bonusMode);
		assertEquals(29, Career.backFromResult());
	}

	@Test
	public void d_raceLevelWonShowsTheNextTier() {
		for (int level = 0; level < 4; level++) {
			Game.bestScores[0][level] = Game.colorTable[0][level][25];
		}
		Career.startBand(4);
		assertEquals(2, Game.bonusTime);
		// To keep the test short the round ends on seat 0's first turn as the game marks a seat that
		// has emptied its hand (pendingPlayer): seats 0 and 2, a team, win it.
		endRoundOnSeat0sTurn();
		assertTrue("the race's message", Emulator.waitFor(() -> Game.exitRequested2, 3000));
		GameDriver.tapChoice(false, () -> Game.bonus != 15);
		Career.awaitResult(5000);
		assertEquals(1400 + comboBonus(), Game.cardWidths[0]);
		assertEquals(3, Career.stars(0, 4, Game.cardWidths[0]));
		// The tier's last level won: past its achievement popups, the tier picker shows tier 1.
		assertTrue("achievement popups", Game.queuedCount > 0);
		assertEquals(28, Career.backFromResult());
		assertEquals("the next tier shown", 1, Game.capWidth);
		assertEquals("", GameDriver.thrown());
	}

	/**
	 * Waits for seat 0's turn in the round, then marks seat 0 as the seat that emptied its hand; a
	 * round that another seat ends first (a jumper's last card) is left to end.
	 */
	private static void endRoundOnSeat0sTurn() {
		assertTrue("seat 0's turn", Emulator.waitFor(() -> Game.bonus != 15 || Game.state == 1 && Game.currentPlayer == 0 && Game.pendingState == -1
				&& Game.players[0] != null && !Game.players[0].turnDone, 60000));
		if (Game.bonus == 15) {
			Game.pendingPlayer = Game.players[0];
		}
	}

	@Test
	public void e_eliminationLevelPlaysToItsResult() {
		Career.openTier1();
		Career.startBand(4);
		assertEquals(3, Game.bonusTime);
		// Played to win until a seat is out (the round after it starts under that news), then
		// only by the draw button, so that seat 0 is soon out too.
		Career.playRound(() -> {
			for (Player seat : Game.players) {
				if (seat != null && seat.type == 2) {
					return false;
				}
			}
			return true;
		}, 400000);
		Career.awaitResult(5000);
		int score = Game.cardWidths[0];
		assertEquals(placeBonus(), score);
		assertEquals(score, Game.bestScores[1][4]);
		assertEquals("", GameDriver.thrown());
		assertEquals(Game.cardDrawOrder[0] == 0 ? 28 : 29, Career.backFromResult());
	}

	@Test
	public void e_marathonJumpInLaysTheIdenticalCardAndGivesTheTurnOn() throws InterruptedException {
		for (int tier = 0; tier < 3; tier++) {
			for (int level = 0; level < 5; level++) {
				Game.bestScores[tier][level] = Game.colorTable[tier][level][25];
			}
		}
		Career.toTierPicker();
		Career.openTier(3);
		boolean shown = false;
		for (int attempt = 0; attempt < 3 && !shown; attempt++) {
			Career.startBand(0);
			assertEquals("marathon", 9, Game.bonusTime);
			Thread seat0 = new Thread(() -> Career.playRound(() -> true, 300000));
			seat0.start();
			shown = watchComputerJumpIn(seat0);
			// Once shown, the round ends on seat 0's next turn, as in the race above.
			if (shown && Game.bonus == 15) {
				endRoundOnSeat0sTurn();
			}
			seat0.join();
			Career.awaitResult(5000);
			assertEquals(29, Career.backFromResult());
		}
		assertTrue("a computer seat jumped in", shown);
		assertEquals("", GameDriver.thrown());
	}

	/**
	 * While the round is played, waits for a computer seat flagged to jump in (rule flag 4) with a
	 * card identical to the one just laid: it must lay that card, with the jump-in's text, and the
	 * next card laid is another seat's, or its own second identical card.
	 */
	private static boolean watchComputerJumpIn(Thread round) {
		while (round.isAlive()) {
			int seat = Game.buttonDown;
			if (!Game.isChecked || seat <= 0 || Game.bonus != 15) {
				Career.sleep(2);
				continue;
			}
			Unit top = Game.currentTrack.tail;
			Player jumper = Game.players[seat];
			int held = jumper.hand.size;
			assertTrue("jump-in text", Emulator.waitFor(() -> Viewport.getString(221).equals(Game.hintText), 1000));
			assertTrue("the jumper lays a card", Emulator.waitFor(() -> Game.currentTrack.tail != top || Game.bonus != 15, 10000));
			Unit laid = Game.currentTrack.tail;
			assertEquals("jumper's card", held - 1, jumper.hand.size);
			assertEquals("identical value", top.type, laid.type);
			assertEquals("identical colour", top.side, laid.side);
			int left = jumper.hand.size;
			Emulator.waitFor(() -> Game.currentTrack.tail != laid || Game.bonus != 15, 15000);
			Unit next = Game.currentTrack.tail;
			if (next != laid && jumper.hand.size < left) {
				assertTrue("the jumper plays on only with its own identical card", next.type == laid.type && next.side == laid.side);
			}
			return true;
		}
		return false;
	}

	@Test
	public void f_lastLevelWonLeadsToTheEnding() {
		for (int tier = 0; tier < 6; tier++) {
			for (int level = 0; level < 5; level++) {
				Game.bestScores[tier][level] = tier == 5 && level == 4 ? 0 : Game.colorTable[tier][level][25];
			}
		}
		// The venues these stars open were achieved as they were earned (ids 0 to 4).
		Game.gridRowCount |= 31;
		Career.toTierPicker();
		Career.openTier(5);
		// Played until won, as a player would try it again.
		for (int attempt = 0; attempt < 6 && Game.bonus == 29; attempt++) {
			Career.startBand(4);
			Career.playRound(() -> true, 300000);
			Career.awaitResult(5000);
			assertEquals(placeBonus(), Game.cardWidths[0]);
			assertFalse("no next on the last level", Game.bonusMode);
			assertEquals(Game.cardDrawOrder[0] == 0 ? 41 : 29, Career.backFromResult());
		}
		assertEquals("ending", 41, Game.bonus);
		assertEquals(1400 + comboBonus(), Game.bestScores[5][4]);
		assertEquals("", GameDriver.thrown());
	}
}
