import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sheet of frames, animations and palettes read from a pack entry of kind sheet, and the bitmap
 * font (sprites[2]). The art is a blank placeholder: nothing is drawn, but frame sizes, bounds and
 * points, animation timing, text measuring and wrapping all work from the module sizes.
 * <p>
 * The entry body, one statement per line, numbers separated by blanks:
 * <pre>
 * modules w h [w h ...]                the sizes of modules 0, 1, ... (more modules lines go on counting)
 * frame [m x y ...] [points x y ...]   the next frame: module m with its top left corner at x, y from
 *                                      the point the frame is drawn at, then the frame's points
 * anim f t [f t ...]                   the next animation: frame f shown for t ticks, and so on
 * palettes n                           the number of palettes
 * </pre>
 * A tick is TICK ms; every frame of an animation lasts at least one. In the font each module is
 * one glyph, and the char map given to setData pairs char codes with modules.
 */
final class SpriteSheet {
	/** Milliseconds in one tick of a frame duration. */
	static final int TICK = 25;

	/** Rows of sheets that are loaded and released together (setTable, loadGroup, releaseGroup). */
	static SpriteSheet[][] groupSprites;
	/** For each sheet in groupSprites its saved state: palette << 10 | alignment, -1 for none. */
	static short[][] savedStates;

	/** Width of the text last given to measure. */
	private static int lastWidth;

	/** Number of palettes. */
	int paletteCount;
	/** Palette that frames and text are drawn in. */
	int palette;
	/** Height of a text line: the tallest module. */
	int lineHeight;
	/** Pixels between two text lines. */
	int lineSpacing;
	/** Horizontal anchor bits (HCENTER, LEFT, RIGHT) for the lines of a text; 0 follows the anchor the text is drawn with. */
	int alignment;

	/** Width and height of each module, in pairs. */
	private int[] modules;
	/** For each frame, its modules as (module, x, y). */
	private int[][] frames;
	/** For each frame, its points as (x, y), or null. */
	private int[][] points;
	/** For each animation, its frames as (frame, ticks). */
	private int[][] animations;
	/** Module of each char code, -1 for a char the map leaves out. */
	private short[] glyphs;
	/** Text that drawAligned draws. */
	private String text;

	/** Reads the body lines of a sheet entry, from line first on. */
	void load(Object entry, int first) {
		String[] lines = (String[]) entry;
		Vector sizes = new Vector();
		Vector frameList = new Vector();
		Vector pointList = new Vector();
		Vector animationList = new Vector();
		for (int i = first; i < lines.length; i++) {
			String[] words = Viewport.words(lines[i]);
			String key = words[0];
			if (key.equals("modules")) {
				for (int k = 1; k < words.length; k++) {
					sizes.addElement(words[k]);
				}
			} else if (key.equals("frame")) {
				int split = words.length;
				for (int k = 1; k < words.length; k++) {
					if (words[k].equals("points")) {
						split = k;
					}
				}
				frameList.addElement(ints(words, 1, split));
				pointList.addElement(split < words.length ? ints(words, split + 1, words.length) : null);
			} else if (key.equals("anim")) {
				animationList.addElement(ints(words, 1, words.length));
			} else if (key.equals("palettes")) {
				paletteCount = Integer.parseInt(words[1]);
			}
		}
		modules = new int[sizes.size()];
		for (int k = 0; k < modules.length; k++) {
			modules[k] = Integer.parseInt((String) sizes.elementAt(k));
			if ((k & 1) == 1 && modules[k] > lineHeight) {
				lineHeight = modules[k];
			}
		}
		frames = new int[frameList.size()][];
		frameList.copyInto(frames);
		points = new int[pointList.size()][];
		pointList.copyInto(points);
		animations = new int[animationList.size()][];
		animationList.copyInto(animations);
	}

	/** Frees what the sheet holds; it is not used afterwards. */
	void release() {
		modules = null;
		frames = null;
		points = null;
		animations = null;
		glyphs = null;
	}

	/** Builds the images of a palette (the callers pass 0, -1, -1 after it). The art is blank, so there is nothing to build. */
	void buildFrame(int palette, int mode, int first, int last) {
	}

	/** Ends building: the raw data could go. The art is blank, so there is nothing to drop. */
	void buildAll() {
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	int moduleHeight(int module) {
		return modules[module * 2 + 1];
	}

	// ---------------------------------------------------------------- frames and animations

	/** Draws a frame with its draw point at x, y; flags are the transform bits. Blank art: nothing shows. */
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
	}

	/** Draws frame number frame of an animation at x + offsetX, y + offsetY. Blank art: nothing shows. */
	void drawAnimation(Graphics g, int animation, int frame, int x, int y, int flags, int offsetX, int offsetY) {
	}

	int frameWidth(int frame) {
		int[] box = box(frame);
		return box[2] - box[0];
	}

	int frameHeight(int frame) {
		int[] box = box(frame);
		return box[3] - box[1];
	}

	/** Puts left, top, right and bottom of a frame drawn at x, y into bounds[0..3]. */
	void getBounds(int[] bounds, int frame, int x, int y, int flags) {
		int[] box = box(frame);
		bounds[0] = x + box[0];
		bounds[1] = y + box[1];
		bounds[2] = x + box[2];
		bounds[3] = y + box[3];
	}

	/** A new array with the points of a frame as x, y pairs, or null when it has none. */
	int[] getPoints(int frame) {
		int[] list = points[frame];
		if (list == null) {
			return null;
		}
		int[] copy = new int[list.length];
		System.arraycopy(list, 0, copy, 0, list.length);
		return copy;
	}

	/** The sheet frame shown as frame number frame of an animation. */
	int frameIndex(int animation, int frame) {
		return animations[animation][frame * 2];
	}

	int getFrameCount(int animation) {
		return animations[animation].length / 2;
	}

	/** Ticks that frame number frame of an animation lasts. */
	int getFrameDuration(int animation, int frame) {
		return Math.max(1, animations[animation][frame * 2 + 1]);
	}

	/** Left, top, right, bottom of the frame's modules around its draw point; all 0 for an empty frame. */
	private int[] box(int frame) {
		int[] parts = frames[frame];
		int[] box = new int[4];
		for (int k = 0; k < parts.length; k += 3) {
			int left = parts[k + 1];
			int top = parts[k + 2];
			int right = left + modules[parts[k] * 2];
			int bottom = top + modules[parts[k] * 2 + 1];
			if (k == 0 || left < box[0]) {
				box[0] = left;
			}
			if (k == 0 || top < box[1]) {
				box[1] = top;
			}
			if (k == 0 || right > box[2]) {
				box[2] = right;
			}
			if (k == 0 || bottom > box[3]) {
				box[3] = bottom;
			}
		}
		return box;
	}

	// ---------------------------------------------------------------- groups

	/** Starts an empty group table with rows 0 to last. */
	static void setTable(int last) {
		groupSprites = new SpriteSheet[last + 1][];
		savedStates = new short[last + 1][];
	}

	/** Gives a row size empty sheet places, none with a saved state. */
	static void loadGroup(int row, int size) {
		groupSprites[row] = new SpriteSheet[size];
		savedStates[row] = new short[size];
		for (int k = 0; k < size; k++) {
			savedStates[row][k] = -1;
		}
	}

	static void releaseGroup(int row) {
		groupSprites[row] = null;
		savedStates[row] = null;
	}

	/** Puts back a state kept in savedStates. */
	void restoreState(int palette, int alignment) {
		this.palette = palette;
		this.alignment = alignment;
	}

	// ---------------------------------------------------------------- font

	/** Takes the char map: pairs of a char code and the module that draws it. */
	void setData(short[] map) {
		int last = 0;
		for (int k = 0; k < map.length; k += 2) {
			if (map[k] > last) {
				last = map[k];
			}
		}
		glyphs = new short[last + 1];
		for (int k = 0; k < glyphs.length; k++) {
			glyphs[k] = -1;
		}
		for (int k = 0; k < map.length; k += 2) {
			glyphs[map[k]] = map[k + 1];
		}
	}

	/** Width of a char: its module's width; a char the map leaves out is drawn with module 0. */
	private int charWidth(char c) {
		int module = c < glyphs.length ? glyphs[c] : -1;
		return modules[(module < 0 ? 0 : module) * 2];
	}

	/** Width of the chars from start to end (end not included). */
	private int width(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	/** Measures a text, the widest of its lines; getLastWidth gives the result. */
	void measure(String s) {
		lastWidth = 0;
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			lastWidth = Math.max(lastWidth, width(s, start, end));
			start = end + 1;
		}
	}

	static int getLastWidth() {
		return lastWidth;
	}

	/** The text that drawAligned draws. */
	void setText(String s) {
		text = s;
	}

	/** The lines of a text go back to following the anchor they are drawn with. */
	void reset() {
		alignment = 0;
	}

	/** Draws a text, each '\n' starting a new line, anchored at x, y (Graphics anchor bits). Blank art: nothing shows. */
	void drawString(Graphics g, String s, int x, int y, int anchor) {
	}

	/** drawString with a shadow under the text. Blank art: nothing shows. */
	void drawStringShadow(Graphics g, String s, int x, int y, int anchor) {
	}

	/** Draws count lines of a text from line first on, with the lines from wrapLines. Blank art: nothing shows. */
	void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
	}

	/** Draws the text last given to setText or wrapLines, with the lines from wrapLines. Blank art: nothing shows. */
	void drawAligned(Graphics g, short[] lines, int x, int y, int anchor) {
	}

	/** Draws a one-line label on the screen, its right end at x on the bottom line. Blank art: nothing shows. */
	void drawLabel(String s, int x) {
	}

	/** The text with a '\n' wherever a line has to end to stay within width. */
	String wrapText(String s, int width) {
		short[] lines = wrapLines(s, width);
		StringBuffer out = new StringBuffer();
		for (int k = 0; k < lines[0]; k++) {
			if (k > 0) {
				out.append('\n');
			}
			out.append(s.substring(lines[k * 2 + 1], lines[k * 2 + 2]));
		}
		return out.toString();
	}

	/** wrapLines for a text meant for a box height high; the lines are not cut to the box, callers page through them. */
	short[] wrapLines(String s, int width, int height) {
		return wrapLines(s, width);
	}

	/**
	 * Breaks a text into lines no wider than width and keeps it for drawAligned. Element 0 of the
	 * result is the line count, then each line's start and end in the text. A line ends at a '\n',
	 * else at the last space that fits (the space is left out), else inside a word too long for a
	 * line; a line holds at least one char.
	 */
	short[] wrapLines(String s, int width) {
		text = s;
		Vector ends = new Vector();
		int start = 0;
		while (true) {
			int stop = s.indexOf('\n', start);
			if (stop < 0) {
				stop = s.length();
			}
			int w = 0;
			int space = -1;
			int i = start;
			while (i < stop) {
				int cw = charWidth(s.charAt(i));
				if (w + cw > width && i > start) {
					break;
				}
				if (s.charAt(i) == ' ') {
					space = i;
				}
				w += cw;
				i++;
			}
			int end;
			int next;
			if (i == stop) {
				end = stop;
				next = stop + 1;
			} else if (s.charAt(i) == ' ') {
				end = i;
				next = i + 1;
			} else if (space > start) {
				end = space;
				next = space + 1;
			} else {
				end = i;
				next = i;
			}
			ends.addElement(new int[] {start, end});
			if (next > s.length()) {
				break;
			}
			start = next;
		}
		short[] lines = new short[ends.size() * 2 + 1];
		lines[0] = (short) ends.size();
		for (int k = 0; k < ends.size(); k++) {
			int[] line = (int[]) ends.elementAt(k);
			lines[k * 2 + 1] = (short) line[0];
			lines[k * 2 + 2] = (short) line[1];
		}
		return lines;
	}

	// ---------------------------------------------------------------- parsing

	private static int[] ints(String[] words, int from, int to) {
		int[] values = new int[to - from];
		for (int k = from; k < to; k++) {
			values[k - from] = Integer.parseInt(words[k]);
		}
		return values;
	}
}
