import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The font and frame rules of SpriteSheet, on the sheets of the game's own packs (no emulator
 * needed: the packs are read from the classpath).
 */
public class SpriteSheetTest {
	private static final String TEXT = "Play a card of the same colour or number as the top card of the pile. "
			+ "Unbelievably-long-words-get-broken somewhere inside.\nA new paragraph starts here.";

	/** The font of pack /2: entry 2 with the char map of entry 1, as the game loads it. */
	private static SpriteSheet font() {
		SpriteSheet font = new SpriteSheet();
		font.load(Viewport.readEntry("/2", 2), 0);
		font.setData((short[]) Viewport.readEntry("/2", 1));
		return font;
	}

	private static int width(SpriteSheet font, String s) {
		font.measure(s);
		return SpriteSheet.getLastWidth();
	}

	@Test
	public void textWrapsAtTheWidthGiven() {
		SpriteSheet font = font();
		for (int width = 40; width <= 400; width += 30) {
			String wrapped = font.wrapText(TEXT, width);
			String[] lines = wrapped.split("\n", -1);
			assertTrue(lines.length > 2);
			for (int i = 0; i < lines.length; i++) {
				assertTrue(width + ": " + lines[i], width(font, lines[i]) <= width);
			}
			short[] breaks = font.wrapLines(TEXT, width, 0);
			assertEquals(lines.length, breaks[0]);
			assertEquals(width(font, wrapped), maxWidth(font, TEXT, breaks));
		}
	}

	private static int maxWidth(SpriteSheet font, String s, short[] breaks) {
		int max = 0;
		for (int k = 0; k < breaks[0]; k++) {
			max = Math.max(max, width(font, s.substring(breaks[k * 2 + 1], breaks[k * 2 + 2])));
		}
		return max;
	}

	@Test
	public void linesEndOnlyWhereTheRulesSay() {
		SpriteSheet font = font();
		int width = 150;
		short[] breaks = font.wrapLines(TEXT, width);
		int paragraph = TEXT.indexOf('\n');
		for (int k = 0; k < breaks[0]; k++) {
			int start = breaks[k * 2 + 1];
			int end = breaks[k * 2 + 2];
			if (k + 1 == breaks[0] || end == paragraph) {
				continue;
			}
			int next = breaks[k * 2 + 3];
			if (next == end) {
				// broken inside a word: not even one more char fits
				assertTrue(TEXT.substring(start, end).indexOf(' ') < 0);
				assertTrue(width(font, TEXT.substring(start, end + 1)) > width);
			} else {
				// broken at a space, which is left out: the next word would not have fit
				assertEquals(' ', TEXT.charAt(end));
				assertEquals(end + 1, next);
				int stop = next;
				while (stop < TEXT.length() && TEXT.charAt(stop) != ' ' && TEXT.charAt(stop) != '\n') {
					stop++;
				}
				assertTrue(width(font, TEXT.substring(start, stop)) > width);
			}
		}
		// between two lines only a left-out space or the '\n' is lost
		for (int k = 1; k < breaks[0]; k++) {
			String gap = TEXT.substring(breaks[k * 2], breaks[k * 2 + 1]);
			assertTrue("[" + gap + "]", gap.equals("") || gap.equals(" ") || gap.equals("\n"));
		}
		assertTrue(font.wrapText(TEXT, width).contains("inside.\nA new"));
		// a '\n' at the end leaves an empty last line; a width below one char still puts a char on each line
		assertEquals("a\n", font.wrapText("a\n", 100));
		assertEquals("a\nb\nc", font.wrapText("abc", 1));
	}

	@Test
	public void measuringTakesTheWidestLineAndModuleWidths() {
		SpriteSheet font = font();
		int a = width(font, "a");
		int m = width(font, "m");
		assertTrue(a > 0 && m > a);
		assertEquals(a * 3 + m, width(font, "aaam"));
		assertEquals(a * 3, width(font, "a\naaa\naa"));
		// a char the map leaves out is as wide as module 0, the space
		assertEquals(width(font, " "), width(font, "\u4e00"));
		assertEquals(16, font.lineHeight);
	}

	@Test
	public void framesTakeTheirSizeBoundsAndPointsFromTheirModules() {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(new String[] {"palettes 3", "modules 10 20", "frame 0 -5 -10 1 20 4 points 1 2 3 4", "modules 30 5",
				"frame", "anim 1 2 0 3", "anim 0 1"}, 0);
		assertEquals(3, sheet.paletteCount);
		assertEquals(55, sheet.frameWidth(0));
		assertEquals(20, sheet.frameHeight(0));
		int[] bounds = new int[4];
		sheet.getBounds(bounds, 0, 100, 50, 0);
		assertArrayEquals(new int[] {95, 40, 150, 60}, bounds);
		assertEquals(0, sheet.frameWidth(1));
		assertEquals(2, sheet.getFrameCount(0));
		assertEquals(1, sheet.frameIndex(0, 0));
		assertEquals(3, sheet.getFrameDuration(0, 1));
		assertEquals(5, sheet.moduleHeight(1));
		// callers shift the points they get in place: the sheet keeps its own
		int[] points = sheet.getPoints(0);
		points[0] += 100;
		assertArrayEquals(new int[] {1, 2, 3, 4}, sheet.getPoints(0));
		assertNull(sheet.getPoints(1));
	}

	@Test
	public void packSheetsHoldWhatTheGameIndexes() {
		SpriteSheet popups = new SpriteSheet();
		popups.load(Viewport.readEntry("/7", 5), 0);
		assertEquals(24, popups.getPoints(40).length);
		assertEquals(10, popups.getPoints(25).length);
		int[] bounds = new int[4];
		popups.getBounds(bounds, 22, 0, 0, 0);
		assertEquals(0, bounds[0] + bounds[2]);
		SpriteSheet cards = new SpriteSheet();
		cards.load(Viewport.readEntry("/4", 5), 0);
		assertEquals(12, cards.paletteCount);
		SpriteSheet board = new SpriteSheet();
		board.load(Viewport.readEntry("/4", 4), 0);
		assertTrue(board.getFrameCount(14) > 0);
		assertTrue(board.frameWidth(0) > 0 && board.frameHeight(0) > 0);
	}
}
