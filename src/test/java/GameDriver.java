import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/**
 * Drives the real game in the emulator the way a player does: by touch, since the game's menus
 * read only the pointer (its key reader idleAction gives 0). Also keeps what the game prints to
 * System.err, where its frame loop reports whatever a frame throws.
 */
final class GameDriver {
	private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	private GameDriver() {
	}

	/**
	 * Starts the MIDlet and boots it to the main menu (state 6), answering the title's prompt with
	 * a touch. Returns the state each of states 2, 3 and 6 was entered from.
	 */
	static int[] bootToMainMenu(String... options) {
		PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				errors.write(b);
			}
		}, true));
		Emulator.start(GloftUNO3.class.getName(), options);
		int[] cameFrom = new int[3];
		assertTrue("state 2 entered", Emulator.waitFor(() -> Game.bonus == 2, 5000));
		cameFrom[0] = Game.previousScreen;
		// The boot's loading state waits 6 s before the title.
		assertTrue("state 3 entered", Emulator.waitFor(() -> Game.bonus == 3, 10000));
		cameFrom[1] = Game.previousScreen;
		tapUntil(Game.selectRect, () -> entered(6));
		cameFrom[2] = Game.previousScreen;
		return cameFrom;
	}

	/** What has been written to System.err since the boot began, if it tells of an exception or error. */
	static String thrown() {
		String text = errors.toString();
		return text.contains("Exception") || text.contains("Error") ? text : "";
	}

	/** Taps the middle of a touch region of the game ({shape, x, y, width, height}) until done holds. */
	static void tapUntil(int[] region, BooleanSupplier done) {
		tapUntil(region[1] + region[3] / 2, region[2] + region[4] / 2, done);
	}

	/**
	 * Taps the point, one tap a second at most, until done holds; fails after ten taps. Then waits
	 * three frames, so that a state just entered has run its entry phase.
	 */
	static void tapUntil(int x, int y, BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			Emulator.tap(x, y);
			Emulator.waitFor(done, 1000);
		}
		assertTrue("state " + Game.bonus + " after taps at " + x + "," + y, done.getAsBoolean());
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** True once the game is in state, past the frame that switched to it. */
	static boolean entered(int state) {
		return Game.bonus == state && !Game.isGameOver;
	}
}
