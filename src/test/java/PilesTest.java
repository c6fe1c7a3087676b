import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The piles (Placement), their cards (Unit) and the seats (Player) on a table set up as
 * Game.setupPiles and Game.setupPlayers set it up: the stock is pile 4, the discard pile 5, the
 * hands 0 to 3, each hand bound to its seat, and the card sheets 20 and 21 read from pack /4.
 */
public class PilesTest {

	private Player[] seats;

	private static SpriteSheet sheet(int entry) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(Viewport.readEntry("/4", entry), 0);
		return sheet;
	}

	@Before
	public void setUpTable() {
		if (Game.sprites == null) {
			Game.sprites = new SpriteSheet[95];
		}
		Game.sprites[20] = sheet(4);
		Game.sprites[21] = sheet(5);
		Game.currentPlayer = 0;
		Game.activeItem = new Placement();
		Game.activeItem.layoutMode = 4;
		Game.currentTrack = new Placement();
		Game.currentTrack.layoutMode = 5;
		Game.players = new Player[4];
		seats = Game.players;
		for (int seat = 0; seat < 4; seat++) {
			seats[seat] = new Player();
			seats[seat].hand = new Placement();
			seats[seat].hand.player = seats[seat];
			seats[seat].seat = seat;
			seats[seat].hand.layoutMode = seat;
			seats[seat].type = seat == 0 ? 0 : 1;
		}
		Player.altRules = false;
	}

	/** The full deck of Game.fillDeck: per colour one 0 and two of 1 to 12, and four each of 13 and 14. */
	private static void fillDeck(Placement deck) {
		for (int color = 1; color < 5; color++) {
			deck.addItem(0, color, deck.size);
			for (int value = 1; value <= 12; value++) {
				deck.addItem(value, color, deck.size);
				deck.addItem(value, color, deck.size);
			}
		}
		for (int n = 0; n < 4; n++) {
			deck.addItem(13, 0, deck.size);
			deck.addItem(14, 0, deck.size);
		}
	}

	/** A pile holding the given cards in order, each as {value, colour}. */
	private static Placement pile(int layoutMode, int[][] cards) {
		Placement pile = new Placement();
		pile.layoutMode = layoutMode;
		for (int i = 0; i < cards.length; i++) {
			pile.addItem(cards[i][0], cards[i][1], pile.size);
		}
		pile.updateIndices();
		return pile;
	}

	/** The cards of a pile from head to tail as value * 10 + colour, checking every link and slot on the way. */
	private static int[] cards(Placement pile) {
		int[] cards = new int[pile.size];
		Unit previous = null;
		int i = 0;
		for (Unit unit = pile.head; unit != null; unit = unit.nextUnit) {
			assertSame("back link", previous, unit.neighbor);
			assertEquals("slot", i, unit.slot);
			cards[i++] = unit.type * 10 + unit.side;
			previous = unit;
		}
		assertEquals("size", pile.size, i);
		assertSame("tail", previous, pile.tail);
		return cards;
	}

	private static void assertCards(int[] expected, Placement pile) {
		int[] actual = cards(pile);
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals("card " + i, expected[i], actual[i]);
		}
	}

	private static void assertSortedByColour(Placement hand) {
		for (Unit unit = hand.head; unit != null && unit.nextUnit != null; unit = unit.nextUnit) {
			assertTrue(unit.side < unit.nextUnit.side
					|| unit.side == unit.nextUnit.side && unit.type <= unit.nextUnit.type);
		}
	}

	// ------------------------------------------------------------------ the three jobs

	@Test
	public void aDeckDealtIntoFourHandsLeavesTheRightCountsInEveryPile() {
		fillDeck(Game.activeItem);
		Game.activeItem.shuffle();
		assertEquals(108, Game.activeItem.size);
		// seven cards each, one at a time round the table, as pollAiPlays deals them
		for (int round = 0; round < 7; round++) {
			for (int seat = 0; seat < 4; seat++) {
				seats[seat].takeCards(1);
			}
		}
		assertEquals(108 - 4 * 7, cards(Game.activeItem).length);
		assertEquals(0, cards(Game.currentTrack).length);
		int total = Game.activeItem.size;
		for (int seat = 0; seat < 4; seat++) {
			assertEquals(7, cards(seats[seat].hand).length);
			assertSortedByColour(seats[seat].hand);
			total += seats[seat].hand.size;
		}
		assertEquals(108, total);
	}

	@Test
	public void movingACardBetweenPilesKeepsBothPilesInOrder() {
		Placement from = pile(4, new int[][] {{1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 1}});
		Placement to = pile(5, new int[][] {{7, 2}, {8, 3}});
		Unit moved = from.getNode(2);
		Placement.moveItem(from, 2, to, 1);
		assertCards(new int[] {11, 22, 44, 51}, from);
		assertCards(new int[] {72, 33, 83}, to);
		assertSame(moved, to.getNode(1));
		// the top card moves onto the top of the other pile, as the discard pile grows
		Placement.moveItem(from, from.size, to, to.size);
		assertCards(new int[] {11, 22, 44}, from);
		assertCards(new int[] {72, 33, 83, 51}, to);
		// the last card leaves its pile empty
		Placement single = pile(4, new int[][] {{9, 4}});
		Placement.moveItem(single, 0, to, 0);
		assertEquals(0, single.size);
		assertNull(single.head);
		assertNull(single.tail);
		assertCards(new int[] {94, 72, 33, 83, 51}, to);
	}

	@Test
	public void aDrawnCardMayBePlayedOnTheTopCardOrNot() {
		// the hand holds nothing for a red 5 on the discard pile
		Player seat = seats[0];
		seat.hand = pile(0, new int[][] {{2, 2}, {7, 3}});
		seat.hand.player = seat;
		seat.pointAt(5, 1);
		assertEquals(0, seat.pickupCount);
		assertEquals(-1, seat.indexOfMatch(5, 1));
		// the stock's top card is a 9 of the discard's colour: drawn, it may be played
		Game.activeItem = pile(4, new int[][] {{9, 1}, {4, 4}});
		Unit drawn = Player.pickCard(seat.hand, 0);
		assertEquals(91, drawn.type * 10 + drawn.side);
		assertCards(new int[] {91, 22, 73}, seat.hand);
		seat.pointAt(5, 1);
		assertEquals(1, seat.pickupCount);
		assertEquals(drawn.slot, seat.indexOfMatch(5, 1));
		assertTrue(seat.hand.containsPair(drawn.type, drawn.side));
		assertEquals(drawn.slot, seat.hand.selectedIndex);
		// the next one, a 4 of another colour and value, may not
		drawn = Player.pickCard(seat.hand, 0);
		assertEquals(44, drawn.type * 10 + drawn.side);
		seat.pointAt(5, 1);
		assertEquals(1, seat.pickupCount);
		assertEquals(0, drawn.mode);
		assertEquals(0, Game.activeItem.size);
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void cardsFitByColourOrValueAndWildCardsFitAnything() {
		Player seat = seats[0];
		seat.hand = pile(0, new int[][] {{13, 0}, {3, 1}, {5, 2}, {8, 2}, {5, 3}, {12, 4}});
		seat.hand.player = seat;
		seat.pointAt(5, 4);
		int[] modes = new int[seat.hand.size];
		for (int i = 0; i < modes.length; i++) {
			modes[i] = seat.hand.getNode(i).mode;
		}
		assertEquals(1, modes[0]);
		assertEquals(0, modes[1]);
		assertEquals(1, modes[2]);
		assertEquals(0, modes[3]);
		assertEquals(1, modes[4]);
		assertEquals(1, modes[5]);
		assertEquals(4, seat.pickupCount);
		// the computer plays a fitting card before a wild one
		assertEquals(2, seat.indexOfMatch(5, 4));
		// nextPlayable goes round from the cursor to the next marked card
		seat.cursorIndex = 5;
		assertEquals(0, seat.nextPlayable());
		seat.cursorIndex = 2;
		assertEquals(4, seat.nextPlayable());
	}

	@Test
	public void aWaitingDrawCardMayOnlyBeAnsweredInKind() {
		Player seat = seats[1];
		seat.hand = pile(1, new int[][] {{14, 0}, {12, 2}, {6, 3}, {12, 3}});
		seat.hand.player = seat;
		// a draw-two on the pile: only the draw-twos are offered
		seat.pointAt(12, -1);
		assertEquals(2, seat.pickupCount);
		assertEquals(0, seat.hand.getNode(0).mode);
		assertEquals(0, seat.hand.getNode(2).mode);
		seat.pendingDraw = true;
		assertEquals(1, seat.indexOfMatch(6, 3));
		// a draw-four waiting: only the draw-four
		seat.pendingDraw = false;
		seat.pendingWild = true;
		assertEquals(0, seat.indexOfMatch(6, 3));
		seat.pointAt(14, -1);
		assertEquals(1, seat.pickupCount);
		// with nothing waiting the colour match comes first
		seat.pendingWild = false;
		assertEquals(2, seat.indexOfMatch(6, 3));
		seat.hand = pile(1, new int[][] {{2, 1}});
		seat.hand.player = seat;
		assertEquals(-1, seat.indexOfMatch(12, -1));
	}

	@Test
	public void aDrawFourIsRecordedAsBrokenOnlyWhenTheColourWasHeld() {
		Game.currentTrack = pile(5, new int[][] {{3, 2}});
		Player seat = seats[2];
		seat.hand = pile(2, new int[][] {{14, 0}, {7, 2}, {9, 3}, {4, 3}});
		seat.hand.player = seat;
		// as applyMove does it: cashCheck is whether the colour on the pile was missing
		Unit wild = seat.hand.getNode(0);
		seat.cashCheck = !seat.hand.hasSecondValueAt(Game.currentTrack.tail.side, 0, false);
		seat.placeUnit(wild);
		assertTrue(Player.altRules);
		assertSame(wild, Game.currentTrack.tail);
		assertEquals(1, wild.mode);
		assertCards(new int[] {72, 93, 43}, seat.hand);
		// the computer names the colour it holds most of
		assertEquals(3, seat.chosenColor);

		Player other = seats[3];
		other.hand = pile(3, new int[][] {{14, 0}, {13, 0}, {14, 0}, {5, 4}});
		other.hand.player = other;
		other.cashCheck = !other.hand.hasSecondValueAt(2, 0, false);
		other.placeUnit(other.hand.getNode(0));
		assertFalse(Player.altRules);
		// the wild cards it still holds name no colour
		assertEquals(4, other.chosenColor);
		assertEquals(3, Game.currentTrack.size);
	}

	@Test
	public void anEmptyStockIsRefilledFromTheDiscardPileButItsTopCard() {
		Game.activeItem = new Placement();
		Game.activeItem.layoutMode = 4;
		Game.currentTrack = pile(5, new int[][] {{13, 0}, {4, 1}, {14, 0}, {6, 2}});
		// colours chosen for the wild cards while they lay on the pile
		Game.currentTrack.getNode(0).side = 3;
		Game.currentTrack.getNode(2).side = 1;
		Player seat = seats[0];
		seat.takeCards(2);
		assertEquals(2, seat.hand.size);
		assertEquals(1, Game.activeItem.size);
		assertCards(new int[] {62}, Game.currentTrack);
		int wilds = 0;
		for (int i = 0; i < 2; i++) {
			Unit unit = seat.hand.getNode(i);
			if (unit.type >= 13) {
				assertEquals(0, unit.side);
				wilds++;
			}
		}
		Unit left = Game.activeItem.head;
		if (left.type >= 13) {
			assertEquals(0, left.side);
			wilds++;
		}
		assertEquals(2, wilds);
		// nothing left anywhere but the top card: no card comes
		seat.takeCards(2);
		assertEquals(3, seat.hand.size);
		assertNull(Player.pickCard(seat.hand, 0));
		assertEquals(1, Game.currentTrack.size);
	}

	@Test
	public void aHandIsSearchedInColourOrderButTheStockToItsEnd() {
		Placement hand = pile(0, new int[][] {{3, 1}, {8, 2}, {1, 4}});
		assertFalse(hand.containsPair(5, 2));
		// the search stops at the first card of a higher colour
		assertEquals(2, hand.selectedIndex);
		assertTrue(hand.containsPair(1, 4));
		assertEquals(2, hand.selectedIndex);
		Placement stock = pile(4, new int[][] {{8, 4}, {2, 1}, {6, 3}, {5, 2}});
		assertTrue(stock.containsPair(5, 2));
		assertEquals(3, stock.selectedIndex);
		assertFalse(stock.containsPair(9, 1));
		assertEquals(4, stock.selectedIndex);
	}

	@Test
	public void shufflingKeepsEveryCardAndEveryLink() {
		fillDeck(Game.activeItem);
		Game.activeItem.updateIndices();
		int[] before = cards(Game.activeItem);
		Game.activeItem.shuffle();
		int[] after = cards(Game.activeItem);
		java.util.Arrays.sort(before);
		java.util.Arrays.sort(after);
		assertEquals(before.length, after.length);
		for (int i = 0; i < before.length; i++) {
			assertEquals(before[i], after[i]);
		}
	}

	@Test
	public void aHandOfOneAfterADrawCountsAsCalledAndTheCallIsClearedByMoreCards() {
		fillDeck(Game.activeItem);
		Player seat = seats[0];
		seat.takeCards(1);
		assertTrue(seat.lowHand);
		seat.takeCards(2);
		assertFalse(seat.lowHand);
		seat.callLastCard();
		assertTrue(seat.lowHand);
		// a new round clears it; the drawn cards are marked playable
		seat.initAi();
		assertFalse(seat.lowHand);
		assertNotNull(seat.hand.head);
		assertEquals(1, seat.hand.head.mode);
	}
}
