import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator without a window: a 480x320 screen, records in memory, the
 * MIDlet class loaded from the test classpath by the system class loader (so a test sees the
 * same statics as the MIDlet). One MIDlet per JVM; the pom gives every test class its own JVM.
 */
final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet class (its startApp has run on return). */
	static void start(String midletClass) {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--resizableDevice", "480", "320", "--appclassloader", "system", midletClass});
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
