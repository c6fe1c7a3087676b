import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator without a window: a 480x320 screen, records in memory unless the
 * options say otherwise, the MIDlet class loaded from the test classpath by the system class
 * loader (so a test sees the same statics as the MIDlet). One MIDlet per JVM; the pom gives every
 * test class its own JVM.
 */
final class Emulator {
	private Emulator() {
	}

	/**
	 * Starts the MIDlet class (its startApp has run on return). Options go to MicroEmulator before
	 * the class, for example "--rms", "file" for records kept in files under user.home.
	 */
	static void start(String midletClass, String... options) {
		System.setProperty("java.awt.headless", "true");
		List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "480", "320", "--appclassloader", "system"));
		args.addAll(Arrays.asList(options));
		args.add(midletClass);
		Headless.main(args.toArray(new String[0]));
	}

	/** The Displayable made current by the MIDlet, or null. */
	static Displayable current() {
		return display().getCurrent();
	}

	/** Key events go through the emulator's display to the current Displayable. */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** A touch: press and release at one point, in screen pixels. */
	static void tap(int x, int y) {
		pointerPress(x, y);
		pointerRelease(x, y);
	}

	/** Pointer events, in screen pixels. */
	static void pointerPress(int x, int y) {
		display().pointerPressed(x, y);
	}

	static void pointerRelease(int x, int y) {
		display().pointerReleased(x, y);
	}

	static void pointerDrag(int x, int y) {
		display().pointerDragged(x, y);
	}

	/** Waits up to ms milliseconds for the condition; returns whether it came true. */
	static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
}
