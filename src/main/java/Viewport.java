import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: a full-screen canvas that runs the frame loop on its own thread once start() is
 * called. Each frame measures frameDelta, runs the subclass hook startGame(), which draws into
 * graphics (an off-screen image as large as the canvas, 480x320 until the canvas reports a size),
 * and then shows that image. Keys become the action codes that isKeyDown tests: 1 up, 2 down,
 * 3 left, 4 right, 5 fire (game actions), 18 left soft key, 19 right soft key (back), plus the raw
 * key codes given to setKeyMap. The static helpers draw on graphics, read packs, hold the text
 * table and save records.
 */
abstract class Viewport extends Canvas implements Runnable {
	/** Milliseconds one frame aims to take. */
	private static final int FRAME_TIME = 50;

	/** Graphics of the off-screen screen image; every frame is drawn here. */
	static Graphics graphics;
	/** Milliseconds between the start of the previous frame and the start of this one. */
	static int frameDelta;
	/** Set while the whole screen has to be drawn again: before the first frame and after the canvas is shown again. */
	static boolean redrawRequested = true;
	/** The running MIDlet (the owner given to the constructor). */
	static MIDlet midlet;

	private static int width = 480;
	private static int height = 320;
	private static Image screen;
	private static boolean running;
	private static final Random random = new Random();

	/** Action of each game action (Canvas.UP ... Canvas.GAME_D). */
	private static final int[] gameActions = {0, 1, 3, 0, 0, 4, 2, 0, 5, 0, 0, 0, 0};
	/** Raw key codes with their actions: the soft keys, then those given to setKeyMap. */
	private static final int[] mappedKeys = new int[32];
	private static final int[] keyActions = new int[32];
	private static int keyCount;
	/** One bit per action: keys held now, keys pressed since the last frame, keys of this frame. */
	private static int keysHeld;
	private static int keysPressed;
	private static int keysFrame;

	/** Parsed entries, raw bytes and read position of the open pack. */
	private static Object[] pack;
	private static byte[] packBytes;
	private static int packPos;
	private static String packName;
	/** The pack kept in memory by preload. */
	private static String keptName;
	private static byte[] keptBytes;
	private static String encoding = "UTF-8";
	/** Text table read by getString. */
	private static String[] texts;

	private final Object lock = new Object();

	static {
		setKeyMap(false, -6, 18);
		setKeyMap(false, -7, 19);
	}

	/**
	 * owner is the MIDlet; data is not used by the engine.
	 */
	Viewport(Object owner, Object data) {
		midlet = (MIDlet) owner;
		setFullScreenMode(true);
		makeScreen(getWidth(), getHeight());
	}

	/** Starts the frame loop on a new thread. */
	public void start() {
		running = true;
		new Thread(this).start();
	}

	/** The frame loop; runs until applyChanges. */
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			frameDelta = (int) (now - last);
			last = now;
			takeKeys();
			synchronized (lock) {
				try {
					startGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
				redrawRequested = false;
			}
			repaint();
			serviceRepaints();
			long wait = FRAME_TIME - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Runs one frame of the game. */
	abstract void startGame() throws Exception;

	/** Called when the canvas is hidden: held keys are dropped. */
	protected void updateFrame() {
		resetKeys();
	}

	/** Called when the canvas is shown again: the next frame redraws the whole screen. */
	protected void drawFrame() {
		redrawRequested = true;
	}

	protected void hideNotify() {
		synchronized (lock) {
			updateFrame();
		}
	}

	protected void showNotify() {
		synchronized (lock) {
			drawFrame();
		}
	}

	protected void sizeChanged(int w, int h) {
		synchronized (lock) {
			makeScreen(w, h);
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Makes the screen image w x h; a size of 0 keeps the last known size (480x320 at first). */
	private static void makeScreen(int w, int h) {
		if (w > 0 && h > 0) {
			width = w;
			height = h;
		}
		if (screen == null || screen.getWidth() != width || screen.getHeight() != height) {
			screen = Image.createImage(width, height);
			graphics = screen.getGraphics();
			redrawRequested = true;
		}
	}

	static int getScreenWidth() {
		return width;
	}

	static int getScreenHeight() {
		return height;
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		setKey(toAction(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		setKey(toAction(keyCode), false);
	}

	private static synchronized void setKey(int action, boolean down) {
		if (down) {
			keysHeld |= 1 << action;
			keysPressed |= 1 << action;
		} else {
			keysHeld &= ~(1 << action);
		}
	}

	/** The keys of the frame that starts: those held and those pressed since the last frame. */
	private static synchronized void takeKeys() {
		keysFrame = keysHeld | keysPressed;
		keysPressed = 0;
	}

	/** The action of a key: its own entry first, then its game action, else 0. */
	private int toAction(int keyCode) {
		for (int i = 0; i < keyCount; i++) {
			if (mappedKeys[i] == keyCode) {
				return keyActions[i];
			}
		}
		int gameAction = getGameAction(keyCode);
		return gameAction < gameActions.length ? gameActions[gameAction] : 0;
	}

	/**
	 * Maps a key to an action. With gameAction key is a Canvas game action (Canvas.UP ...),
	 * otherwise a raw key code, which wins over the game action the device gives that key.
	 */
	static void setKeyMap(boolean gameAction, int key, int action) {
		if (gameAction) {
			gameActions[key] = action;
			return;
		}
		for (int i = 0; i < keyCount; i++) {
			if (mappedKeys[i] == key) {
				keyActions[i] = action;
				return;
			}
		}
		mappedKeys[keyCount] = key;
		keyActions[keyCount++] = action;
	}

	/** True when, at the start of this frame, a key of the action was held or had been pressed since the last frame. */
	static boolean isKeyDown(int action) {
		return (keysFrame & (1 << action)) != 0;
	}

	/** Forgets every key until it is pressed again. */
	static synchronized void resetKeys() {
		keysHeld = 0;
		keysPressed = 0;
		keysFrame = 0;
	}

	// ---------------------------------------------------------------- drawing

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// ---------------------------------------------------------------- numbers and text

	/** A random number from min up to max - 1. */
	static int randomInt(int min, int max) {
		return min + random.nextInt(max - min);
	}

	static int abs(int value) {
		return value < 0 ? -value : value;
	}

	/** Length of (dx, dy) in whole units, by at most steps Newton steps from the square. */
	static int distance(int dx, int dy, int steps) {
		int square = dx * dx + dy * dy;
		int root = square;
		for (int i = 0; i < steps && root > 0; i++) {
			int next = (root + square / root) >> 1;
			if (next >= root) {
				break;
			}
			root = next;
		}
		return root;
	}

	static void log(String text) {
		System.out.println(text);
	}

	/** The text with id id, or null when the table has none. */
	static String getString(int id) {
		return texts != null && id >= 0 && id < texts.length ? texts[id] : null;
	}

	/** Puts values[i] in place of each {i}. */
	static String formatText(String text, String[] values) {
		for (int i = 0; i < values.length; i++) {
			text = replace(text, "{" + i + "}", values[i]);
		}
		return text;
	}

	/** Puts value in place of {0}. */
	static String formatText(String text, String value) {
		return formatText(text, new String[] {value});
	}

	private static String replace(String text, String from, String to) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) >= 0) {
			out.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(text.substring(start)).toString();
	}

	// ---------------------------------------------------------------- packs

	/** Opens a pack: loadData, packEntry and the stream reads work on it until closePack. */
	static void openPack(String name) {
		packBytes = readBytes(name);
		pack = parse(packBytes);
		packPos = 0;
		packName = name;
	}

	static void closePack() {
		pack = null;
		packBytes = null;
		packName = null;
	}

	/** Entry of the open pack: String[] for text, int[][] for table, short[], byte[], or the raw lines. */
	static Object loadData(int entry) {
		return entry < pack.length ? pack[entry] : null;
	}

	/** Entry of the open pack, as loadData; used for sheets. */
	static Object packEntry(int entry) {
		return loadData(entry);
	}

	/** One entry of another pack; the open pack stays as it is. */
	static Object readEntry(String name, int entry) {
		Object[] entries = parse(readBytes(name));
		return entry < entries.length ? entries[entry] : null;
	}

	/** Keeps a pack in memory, so later openPack and readEntry of it do not read it again. */
	static void preload(String name) {
		keptName = null;
		keptBytes = readBytes(name);
		keptName = name;
	}

	/** Encoding of the pack files. */
	static void setEncoding(String name) {
		encoding = name;
	}

	/** The number of a pack, from its name: 7 for "/7". */
	static int resourceId(String name) {
		return Integer.parseInt(name.substring(1));
	}

	/** The number of the open pack, -1 when none is open. */
	static int currentTheme() {
		return packName == null ? -1 : resourceId(packName);
	}

	/** Makes the text entry of a pack the table that getString reads. */
	static void loadText(String name, int entry) {
		loadText(name, entry, entry);
	}

	/** Makes the text entries first to last of a pack, one after another, the table that getString reads. */
	static void loadText(String name, int first, int last) {
		Object[] entries = parse(readBytes(name));
		Vector lines = new Vector();
		for (int i = first; i <= last && i < entries.length; i++) {
			String[] entry = (String[]) entries[i];
			for (int j = 0; entry != null && j < entry.length; j++) {
				lines.addElement(entry[j]);
			}
		}
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		texts = table;
	}

	/** Stream reads over the bytes of the open pack, big-endian and unsigned. */
	static void skip(int count) {
		packPos += count;
	}

	static int readByte() {
		return packBytes[packPos++] & 0xFF;
	}

	static int readShort() {
		return readByte() << 8 | readByte();
	}

	static int readInt() {
		return readShort() << 16 | readShort();
	}

	private static byte[] readBytes(String name) {
		if (name.equals(keptName)) {
			return keptBytes;
		}
		InputStream in = Viewport.class.getResourceAsStream(name);
		if (in == null) {
			throw new RuntimeException("No pack " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException("Pack " + name + ": " + e);
		}
	}

	/**
	 * Splits a pack into its entries: "@n kind" starts entry n, lines starting with # are
	 * comments, and blank lines count only inside text.
	 */
	private static Object[] parse(byte[] bytes) {
		String text;
		try {
			text = new String(bytes, encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding " + encoding);
		}
		Vector entries = new Vector();
		Vector lines = null;
		String kind = null;
		int entry = -1;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("@")) {
				store(entries, entry, kind, lines);
				String[] words = words(line.substring(1));
				entry = Integer.parseInt(words[0]);
				kind = words[1];
				lines = new Vector();
			} else if (lines != null && (kind.equals("text") || line.trim().length() > 0)) {
				lines.addElement(line);
			}
		}
		store(entries, entry, kind, lines);
		Object[] result = new Object[entries.size()];
		entries.copyInto(result);
		return result;
	}

	private static void store(Vector entries, int entry, String kind, Vector lines) {
		if (entry < 0) {
			return;
		}
		if (entries.size() <= entry) {
			entries.setSize(entry + 1);
		}
		Object value;
		if (kind.equals("table")) {
			int[][] rows = new int[lines.size()][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = ints((String) lines.elementAt(i));
			}
			value = rows;
		} else if (kind.equals("shorts") || kind.equals("bytes")) {
			StringBuffer all = new StringBuffer();
			for (int i = 0; i < lines.size(); i++) {
				all.append(lines.elementAt(i)).append(' ');
			}
			int[] values = ints(all.toString());
			if (kind.equals("shorts")) {
				short[] shorts = new short[values.length];
				for (int i = 0; i < values.length; i++) {
					shorts[i] = (short) values[i];
				}
				value = shorts;
			} else {
				byte[] bytes = new byte[values.length];
				for (int i = 0; i < values.length; i++) {
					bytes[i] = (byte) values[i];
				}
				value = bytes;
			}
		} else {
			String[] strings = new String[lines.size()];
			lines.copyInto(strings);
			if (kind.equals("text")) {
				for (int i = 0; i < strings.length; i++) {
					strings[i] = replace(strings[i], "\\n", "\n");
				}
			}
			value = strings;
		}
		entries.setElementAt(value, entry);
	}

	private static int[] ints(String line) {
		String[] words = words(line);
		int[] values = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			values[i] = Integer.parseInt(words[i]);
		}
		return values;
	}

	/** The parts of a line between spaces and tabs. */
	static String[] words(String line) {
		Vector words = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
				i++;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
				i++;
			}
			if (i > start) {
				words.addElement(line.substring(start, i));
			}
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- records

	/** The big-endian int at offset. */
	static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	/** Writes value big-endian at offset and returns the offset after it. */
	static int writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
		return offset + 4;
	}

	/** Stores data as the only record of the record store name. */
	static void saveRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			log("Cannot save " + name + ": " + e);
		}
	}

	/** The record saved under name, or null when there is none. */
	static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the program. */
	static void applyChanges() {
		running = false;
		midlet.notifyDestroyed();
	}
}
