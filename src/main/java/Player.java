import javax.microedition.lcdui.Graphics;

/**
 * One seat at the table: the seat's hand (a Placement of Units), its cursor over the hand, what
 * kind of seat it is and the state of its turn. Cards come from the stock (Game.activeItem) and go
 * to the discard pile (Game.currentTrack); a card may be played when it has the colour or the
 * value of the card it is played on, and values 13 and 14 (the wild cards) may be played on any
 * card.
 * <p>
 * The AI odds tables are percentages indexed by skill (0 to 2).
 */
final class Player {

	/** Number of calls a card takes to fly between the piles (Unit.start). */
	static final int MOVE_STEPS = 8;

	/** Odds of challenging a draw-four wild that was played by the rules. */
	static int[] acceptOdds = {40, 30, 20};
	/** Odds of challenging a draw-four wild that was played against the rules. */
	static int[] altAcceptOdds = {40, 60, 80};
	/** Odds of answering a draw-four wild with one's own instead of taking the cards. */
	static int[] passOdds = {30, 60, 90};
	/** Odds of calling the last card in time. */
	static int[] callChance = {60, 80, 95};
	/**
	 * Set when the last draw-four wild was played while its player held a card of the colour it
	 * was played on, which a challenge then proves.
	 */
	static boolean altRules;

	/** The seat's cards, kept sorted by colour and value. */
	Placement hand;
	/** Where the seat sits on the screen: 0 bottom, 1 left, 2 top, 3 right (the hand's layoutMode). */
	int seat;
	/** 0 a person, 1 the computer, 2 an empty seat or one out of the game. */
	int type;
	String name;
	/** Index into the odds tables. */
	int skill;
	/** Card under the cursor; -1 while the cursor is on the stock. */
	int cursorIndex;
	/** The cursor kept while it is on the stock. */
	int savedCursor;
	/** Card chosen to be played, -1 for none. */
	int playIndex = -1;
	/** Number of cards that pointAt marked as playable. */
	int pickupCount;
	/** Colour chosen for a wild card, 0 for none yet. */
	int chosenColor;
	/** The seat's bonus count (its combo, sideBetCount), as countCards last found it. */
	int cardCount;

	// The seat's plate: where it is drawn, where it slides to and by how much each tick.
	int posX;
	int posY;
	int targetX;
	int targetY;
	int stepX;
	int stepY;

	/** Set when the seat has acted and the turn may pass on. */
	boolean turnDone;
	/** A draw-two waits for this seat: it takes the cards unless it answers with a draw-two. */
	boolean pendingDraw;
	/** A draw-four wild waits for this seat: it takes the cards, answers or challenges. */
	boolean pendingWild;
	/** The seat is skipped: it only passes. */
	boolean mustPass;
	/** The seat called its last card (or held fewer than two cards after a draw). */
	boolean lowHand;
	/** The seat missed the call of its last card. */
	boolean timedOut;
	/** Set while the last draw-four wild of this seat was played by the rules; see altRules. */
	boolean cashCheck;
	/** Set when the hand changed or a card of it still moves, so it has to be drawn again. */
	boolean dirty;
	/** Set when the cards have to pick their look again (renderHand). */
	boolean focused;

	// Flags that the table sets and reads; the seat keeps them.
	boolean revealed;
	boolean inputLocked;
	boolean blocked;
	boolean highlighted;
	boolean busy;
	boolean passed;
	boolean finished;
	boolean moveDone;
	boolean choosingColor;
	boolean colorChosen;
	int count;
	int facing;
	int skipCounter;
	int turnCount;
	int drawnCount;
	int drawProgress;
	int sideBetCount;

	/**
	 * Moves the card at index of the stock into hand, at its place by colour and value, and starts
	 * it flying there. An empty stock is first refilled from the discard pile, all but its top
	 * card (the stock takes the colour off the wild cards), and shuffled. Returns the card, or
	 * null when no card is left at all.
	 */
	static Unit pickCard(Placement hand, int index) {
		Placement stock = Game.activeItem;
		if (stock.size == 0 && Game.currentTrack.tail != null) {
			Game.runTrack();
			stock.shuffle();
		}
		Unit card = stock.getNode(index);
		if (card == null) {
			return null;
		}
		int position = 0;
		for (Unit unit = hand.head; unit != null && (unit.side < card.side
				|| unit.side == card.side && unit.type <= card.type); unit = unit.nextUnit) {
			position++;
		}
		Placement.moveItem(stock, index, hand, position);
		card.mode = 1;
		card.start(true, MOVE_STEPS, 4, hand);
		return card;
	}

	/**
	 * True when a card of the given value and colour may be played on value and color. A color
	 * of -1 allows only cards of that value, as when a draw card may be answered.
	 */
	private static boolean fits(Unit card, int value, int color) {
		if (color == -1) {
			return card.type == value;
		}
		return card.type == value || card.side == color || card.type >= 13;
	}

	/** Takes n cards from the stock. */
	void takeCards(int n) {
		for (int i = 0; i < n; i++) {
			if (pickCard(hand, 0) == null) {
				break;
			}
		}
		lowHand = hand.size < 2;
		dirty = true;
		focused = true;
	}

	/**
	 * Marks the cards that may be played on value and color (mode 1, the others 0) and counts
	 * them in pickupCount.
	 */
	void pointAt(int value, int color) {
		pickupCount = 0;
		for (Unit unit = hand.head; unit != null; unit = unit.nextUnit) {
			if (fits(unit, value, color)) {
				unit.mode = 1;
				pickupCount++;
			} else {
				unit.mode = 0;
			}
		}
		dirty = true;
		focused = true;
	}

	/**
	 * The card the seat plays on value and color: the first that fits and is not wild, else the
	 * first wild one; -1 when none fits. A waiting draw card may only be answered in kind. A seat
	 * that jumps in (Game.isMoveActive) lays its identical card.
	 */
	int indexOfMatch(int value, int color) {
		if (Game.isMoveActive() && hand.containsPair(value, color)) {
			return hand.selectedIndex;
		}
		if (pendingDraw) {
			value = 12;
			color = -1;
		} else if (pendingWild) {
			value = 14;
			color = -1;
		}
		int wild = -1;
		for (Unit unit = hand.head; unit != null; unit = unit.nextUnit) {
			if (fits(unit, value, color)) {
				if (unit.type < 13) {
					return unit.slot;
				}
				if (wild == -1) {
					wild = unit.slot;
				}
			}
		}
		return wild;
	}

	/** The next card after the cursor, going round, that pointAt marked; -1 when none is. */
	int nextPlayable() {
		for (int i = 1; i <= hand.size; i++) {
			Unit unit = hand.getNode((cursorIndex + i) % hand.size);
			if (unit.mode > 0) {
				return unit.slot;
			}
		}
		return -1;
	}

	/**
	 * Plays unit from the hand onto the discard pile and counts it in the seat's combo. A draw-four
	 * wild records in altRules whether it broke the rule (cashCheck), and the computer picks the
	 * colour for a wild card: the one it holds most of.
	 */
	void placeUnit(Unit unit) {
		// The seat's combo (sideBetCount): the cards it played in a row, before another seat played.
		for (int seat = 0; seat < 4; seat++) {
			if (Game.players[seat] != this) {
				Game.players[seat].sideBetCount = 0;
			}
		}
		sideBetCount++;
		if (unit.type == 14) {
			altRules = !cashCheck;
		}
		unit.start(true, MOVE_STEPS, hand.layoutMode, Game.currentTrack);
		Placement.moveItem(hand, unit.slot, Game.currentTrack, Game.currentTrack.size);
		unit.mode = 1;
		if (type != 0 && unit.type >= 13) {
			int[] colors = new int[5];
			for (Unit card = hand.head; card != null; card = card.nextUnit) {
				colors[card.side]++;
			}
			// Wild cards (side 0) don't count, so with no coloured card left chosenColor stays 0.
			colors[0] = 0;
			chosenColor = 0;
			for (int color = 1; color < 5; color++) {
				if (colors[color] > colors[chosenColor]) {
					chosenColor = color;
				}
			}
		}
		dirty = true;
		focused = true;
	}

	/** The seat calls its last card. */
	void callLastCard() {
		lowHand = true;
		dirty = true;
	}

	/** The seat gives up the rest of its turn: nothing is chosen or marked any more. */
	void endTurn() {
		playIndex = -1;
		unmark();
	}

	/** The seat's turn begins. */
	void beginTurn() {
		turnDone = false;
		timedOut = false;
		playIndex = -1;
		if (cursorIndex >= hand.size) {
			cursorIndex = hand.size - 1;
		}
		dirty = true;
		focused = true;
	}

	/** The seat's turn is over. */
	void deactivate() {
		playIndex = -1;
		unmark();
	}

	/** Sets every card back to playable, the look it has outside a choice. */
	private void unmark() {
		for (Unit unit = hand.head; unit != null; unit = unit.nextUnit) {
			unit.mode = 1;
		}
		dirty = true;
		focused = true;
	}

	/** Clears the state of the last round. */
	void initAi() {
		cursorIndex = 0;
		playIndex = -1;
		pickupCount = 0;
		chosenColor = 0;
		turnDone = false;
		pendingDraw = false;
		pendingWild = false;
		mustPass = false;
		lowHand = false;
		timedOut = false;
		dirty = true;
		focused = true;
	}

	void countCards() {
		cardCount = sideBetCount;
	}

	/**
	 * Lays the hand out along the seat's edge and draws it; it stays dirty while one of its cards
	 * still moves: one that flies or just landed, or one that layoutItems moved on its way to its
	 * place (around the cursor the cards ease there a step a call).
	 */
	void renderHand() {
		if (focused) {
			focused = false;
			hand.updateLayout();
		}
		int[] before = new int[hand.size * 2];
		boolean landing = false;
		int i = 0;
		for (Unit unit = hand.head; unit != null; unit = unit.nextUnit, i += 2) {
			before[i] = unit.posX;
			before[i + 1] = unit.posY;
			landing |= unit.moving;
		}
		hand.layoutItems();
		// A card whose flight ended in this call is laid out in its place by the next one.
		dirty = landing;
		i = 0;
		for (Unit unit = hand.head; unit != null; unit = unit.nextUnit, i += 2) {
			if (unit.moving || unit.posX != before[i] || unit.posY != before[i + 1]) {
				dirty = true;
			}
		}
	}

	/** Draws the seat's plate: its name at posX, posY. An empty seat draws nothing. */
	void paint(Graphics g) {
		if (type != 2 && name != null) {
			Game.sprites[2].drawString(g, name, posX, posY, 3);
		}
	}
}
