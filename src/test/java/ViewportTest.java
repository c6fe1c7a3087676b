import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the real Viewport in MicroEmulator: its own thread runs the frames, keys arrive through
 * the emulator's display, packs come from the test classpath.
 */
public class ViewportTest {
	/** Starts a Probe as the MIDlet's current canvas and its frame loop. */
	public static class Host extends MIDlet {
		protected void startApp() {
			probe = new Probe(this);
			Display.getDisplay(this).setCurrent(probe);
			probe.start();
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** Counts frames and remembers, one bit per action, every action that isKeyDown reported. */
	static class Probe extends Viewport {
		volatile int frames;
		volatile int seen;
		volatile int longestDelta;

		Probe(Object owner) {
			super(owner, null);
			Viewport.setKeyMap(false, 50, 8);
		}

		void startGame() {
			frames++;
			longestDelta = Math.max(longestDelta, frameDelta);
			for (int action = 1; action < 20; action++) {
				if (isKeyDown(action)) {
					seen |= 1 << action;
				}
			}
		}
	}

	static volatile Probe probe;

	@BeforeClass
	public static void startEmulator() {
		Emulator.start(Host.class.getName());
		assertTrue("canvas made current", Emulator.waitFor(() -> probe != null && Emulator.current() == probe, 5000));
	}

	@Test
	public void loopRunsFramesAndKeysBecomeActions() {
		int start = probe.frames;
		assertTrue("frames run", Emulator.waitFor(() -> probe.frames >= start + 5, 5000));
		assertTrue("frame time measured", probe.longestDelta > 0);
		assertEquals(480, Viewport.getScreenWidth());
		assertEquals(320, Viewport.getScreenHeight());

		assertKey(-5, 5);   // select: game action FIRE
		assertKey(-1, 1);   // up
		assertKey(50, 8);   // key 2, as setKeyMap maps it
		assertKey(-6, 18);  // left soft key
		assertKey(-7, 19);  // right soft key: back
	}

	/** Presses and at once releases the key: the frame after still sees it as the action. */
	private static void assertKey(int keyCode, int action) {
		probe.seen = 0;
		Emulator.press(keyCode);
		Emulator.release(keyCode);
		assertTrue("key " + keyCode + " seen as " + action, Emulator.waitFor(() -> (probe.seen & 1 << action) != 0, 3000));
		assertEquals(1 << action, probe.seen);
	}

	@Test
	public void packEntriesAndTextsReadBack() {
		Viewport.openPack("/viewport-pack");
		assertArrayEquals(new int[][] {{1, 2, 3}, {-4, 5, 6}}, (int[][]) Viewport.loadData(2));
		assertNull(Viewport.loadData(1));
		assertArrayEquals(new short[] {1, 2, -3}, (short[]) Viewport.loadData(3));
		assertNull(Viewport.loadData(7));
		Viewport.closePack();

		Viewport.loadText("/viewport-pack", 0);
		assertEquals("Hello", Viewport.getString(0));
		assertEquals("Score 7 of 9\nwell done", Viewport.formatText(Viewport.getString(1), new String[] {"7", "9"}));
		assertEquals("", Viewport.getString(2));
		assertNull(Viewport.getString(3));
		assertArrayEquals(new int[] {1, 2, 3}, ((int[][]) Viewport.readEntry("/viewport-pack", 2))[0]);
	}

	@Test
	public void recordsAreWrittenOverAndReadBack() {
		byte[] data = new byte[8];
		assertEquals(8, Viewport.writeInt(data, Viewport.writeInt(data, 0, 500), -2));
		Viewport.saveRecord("VIEWPORT", new byte[] {1});
		Viewport.saveRecord("VIEWPORT", data);
		byte[] read = Viewport.loadRecord("VIEWPORT");
		assertEquals(500, Viewport.readInt(read, 0));
		assertEquals(-2, Viewport.readInt(read, 4));
		assertNull(Viewport.loadRecord("NOTHING"));
	}
}
