import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on the first start it creates the game, shows it and starts its frame loop. The game
 * ends itself through Viewport.applyChanges, which calls notifyDestroyed.
 */
public final class GloftUNO3 extends MIDlet {
	/** The running MIDlet. */
	static GloftUNO3 instance;
	/** The running game. */
	static Game frame;

	protected void startApp() {
		if (frame == null) {
			instance = this;
			frame = new Game(this, null);
			Display.getDisplay(this).setCurrent(frame);
			frame.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
