import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One animated instance on a sheet: an animation played a number of times at a position, moved on
 * by frame time. The statics are the sound registry: sounds read from pack entries of kind sound,
 * played on numbered channels.
 * <p>
 * A sound entry body is one line, the sound's length in milliseconds. The sound is that much
 * silence, played as a PCM WAV through javax.microedition.media; where no player can be had (no
 * audio device), the channel still counts as playing for the sound's length.
 */
final class Sprite {
	/** Sound sample rate: samples per second, 16 bits each, one channel. */
	private static final int RATE = 8000;

	/** WAV data of each sound id, null while not loaded. */
	private static byte[][] sounds = new byte[0][];
	/** Length in ms of each sound id. */
	private static int[] lengths = new int[0];
	/** Per channel: the sound id playing, -1 for none. */
	private static int[] playing = new int[0];
	/** Per channel: the player of the current pass, null when none could be had. */
	private static Player[] players = new Player[0];
	/** Per channel: the time the current pass count started at. */
	private static long[] starts = new long[0];
	/** Per channel: how many passes to play, 0 for endless. */
	private static int[] passes = new int[0];
	/** Per channel: passes played to the end so far. */
	private static int[] levels = new int[0];
	/** Per channel: volume in percent. */
	private static int[] volumes = new int[0];
	/** Volume in percent that every sound is scaled by. */
	private static int limit = 100;

	SpriteSheet sheet;
	/** Animation playing, -1 when hidden. */
	int animation = -1;
	/** Frame number within the animation. */
	int frame;
	/** Plays left, counting the current one; -1 (or 0) repeats. */
	private int loops;
	/** Milliseconds spent on the current frame. */
	private int time;
	/** Set when the last play has ended; the last frame stays. */
	private boolean finished;
	private int x;
	private int y;

	Sprite() {
	}

	Sprite(SpriteSheet sheet, int x, int y) {
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	void setSheet(SpriteSheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * Starts an animation for loops plays (-1 repeats); -1 hides the sprite. Asking again for the
	 * animation that is playing and not finished changes nothing.
	 */
	void setAnimation(int animation, int loops) {
		if (animation == this.animation && !finished) {
			return;
		}
		this.animation = animation;
		this.loops = loops;
		frame = 0;
		time = 0;
		finished = false;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Moves the animation on by ms milliseconds. */
	void animate(int ms) {
		if (animation < 0 || finished) {
			return;
		}
		time += ms;
		int duration;
		while (time >= (duration = sheet.getFrameDuration(animation, frame) * SpriteSheet.TICK)) {
			time -= duration;
			frame++;
			if (frame == sheet.getFrameCount(animation)) {
				if (loops > 0 && --loops == 0) {
					frame--;
					time = 0;
					finished = true;
					return;
				}
				frame = 0;
			}
		}
	}

	/** True once the last of a counted number of plays has ended. */
	boolean isFinished() {
		return finished;
	}

	/** True while the animation shows its last frame. */
	boolean isLast() {
		return animation >= 0 && frame == sheet.getFrameCount(animation) - 1;
	}

	/** Draws the current frame on the screen Graphics. */
	void draw() {
		if (animation >= 0) {
			sheet.drawAnimation(Viewport.graphics, animation, frame, x, y, 0, 0, 0);
		}
	}

	// ---------------------------------------------------------------- sounds

	/** Sets the registry up for count sounds (ids 0 to count - 1) and count channels. */
	static void setInterval(int count) {
		sounds = new byte[count][];
		lengths = new int[count];
		playing = new int[count];
		players = new Player[count];
		starts = new long[count];
		passes = new int[count];
		levels = new int[count];
		volumes = new int[count];
		for (int ch = 0; ch < count; ch++) {
			playing[ch] = -1;
		}
	}

	/** Sets the volume in percent that every sound is scaled by. */
	static void setLimit(int volume) {
		limit = volume;
	}

	/** Loads sound id from entry id of a pack. */
	static void loadResource(String pack, int id) {
		String[] body = (String[]) Viewport.readEntry(pack, id);
		int ms = Integer.parseInt(body[0].trim());
		lengths[id] = ms;
		sounds[id] = wav(ms * RATE / 1000);
	}

	static void unloadResource(int id) {
		sounds[id] = null;
	}

	/**
	 * Plays sound id on a channel, stopping what played there: loops passes (0 repeats) at volume
	 * percent. A sound that is not loaded plays nothing. The last argument, the sound's type, does
	 * not change how it plays.
	 */
	static void playSfx(int channel, int id, int loops, int volume, int type) {
		stopChannel(channel);
		if (channel >= playing.length || sounds[id] == null) {
			return;
		}
		playing[channel] = id;
		passes[channel] = loops;
		levels[channel] = 0;
		volumes[channel] = volume;
		starts[channel] = System.currentTimeMillis();
		players[channel] = start(id, volume);
	}

	static boolean isPlaying(int channel) {
		return channel < playing.length && step(channel) >= 0;
	}

	static void stopChannel(int channel) {
		if (channel >= playing.length) {
			return;
		}
		if (players[channel] != null) {
			players[channel].close();
			players[channel] = null;
		}
		playing[channel] = -1;
	}

	/** Passes of the channel's sound played to the end so far. */
	static int getLevel(int channel) {
		if (channel >= playing.length) {
			return 0;
		}
		step(channel);
		return levels[channel];
	}

	/** Brings every channel up to the time: ended sounds stop, repeating ones start their next pass. Called once a frame. */
	static void updateAll() {
		for (int ch = 0; ch < playing.length; ch++) {
			step(ch);
		}
	}

	/** Stops every channel. */
	static void clearAll() {
		for (int ch = 0; ch < playing.length; ch++) {
			stopChannel(ch);
		}
	}

	/** Every playing channel starts its sound again from the beginning, with its pass count back at 0. */
	static void resetAll() {
		for (int ch = 0; ch < playing.length; ch++) {
			int id = playing[ch];
			if (id >= 0) {
				playSfx(ch, id, passes[ch], volumes[ch], 0);
			}
		}
	}

	/** Brings a channel up to the time and returns the id it plays, -1 for none. */
	private static int step(int channel) {
		int id = playing[channel];
		if (id < 0) {
			return -1;
		}
		int done = (int) ((System.currentTimeMillis() - starts[channel]) / lengths[id]);
		if (passes[channel] > 0 && done >= passes[channel]) {
			stopChannel(channel);
			levels[channel] = passes[channel];
			return -1;
		}
		if (done > levels[channel]) {
			levels[channel] = done;
			if (players[channel] != null) {
				players[channel].close();
			}
			players[channel] = start(id, volumes[channel]);
		}
		return id;
	}

	/** A started player of sound id, or null when none can be had. */
	private static Player start(int id, int volume) {
		Player player = null;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * limit / 100);
			}
			player.start();
			return player;
		} catch (Exception e) {
			if (player != null) {
				player.close();
			}
			return null;
		}
	}

	/** A WAV file of samples samples of silence. */
	private static byte[] wav(int samples) {
		int size = samples * 2;
		byte[] data = new byte[44 + size];
		put(data, 0, "RIFF");
		putInt(data, 4, 36 + size, 4);
		put(data, 8, "WAVEfmt ");
		putInt(data, 16, 16, 4);
		putInt(data, 20, 1, 2);
		putInt(data, 22, 1, 2);
		putInt(data, 24, RATE, 4);
		putInt(data, 28, RATE * 2, 4);
		putInt(data, 32, 2, 2);
		putInt(data, 34, 16, 2);
		put(data, 36, "data");
		putInt(data, 40, size, 4);
		return data;
	}

	private static void put(byte[] data, int offset, String ascii) {
		for (int i = 0; i < ascii.length(); i++) {
			data[offset + i] = (byte) ascii.charAt(i);
		}
	}

	/** Writes value little-endian in count bytes. */
	private static void putInt(byte[] data, int offset, int value, int count) {
		for (int i = 0; i < count; i++) {
			data[offset + i] = (byte) (value >> (i * 8));
		}
	}
}
