/*
 * Checks Sprite's frame timing against the durations a pack sheet gives, and Sprite's static sound
 * channels against the sounds of pack /3. Each animation test loads a fresh sheet from pack /7
 * entry 4, turns an animation's frame durations into milliseconds, and advances sprites by that
 * time to see when they finish, repeat or restart. The sound tests share static channel state: a
 * sound plays only after setInterval and loadResource, and updateAll, resetAll, clearAll and
 * stopChannel then change what isPlaying and getLevel report.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Animated instances on the game's sheets, and the sound channels playing the sounds of pack /3.
 * No emulator is needed: without an audio device no media player can be had, and the channels
 * keep the sounds' time by themselves.
 */
public class SpriteTest {
	/** Sheet of pack entry /7 4 (slot 9), whose animations 0 and 2 the menu plays once. */
	private static SpriteSheet menuSheet() {
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(Viewport.readEntry("/7", 4), 0);
		return sheet;
	}

	/**
	 * Sums each frame's duration in ticks, times TICK, into milliseconds; an animation with no
	 * frames gives 0.
	 */
	private static int playTime(SpriteSheet sheet, int animation) {
		int ms = 0;
		for (int k = 0; k < sheet.getFrameCount(animation); k++) {
			ms += sheet.getFrameDuration(animation, k) * SpriteSheet.TICK;
		}
		return ms;
	}

	@Test
	public void animationStartedOnceFinishesAfterItsFramesTime() {
		SpriteSheet sheet = menuSheet();
		Sprite sprite = new Sprite();
		sprite.setSheet(sheet);
		sprite.setAnimation(2, 1);
		int total = playTime(sheet, 2);
		assertTrue(total > 0);
		int elapsed = 0;
		// The steps stop one 20 ms step short of the total, so the sprite must still be running;
		// the last step adds the rest, e.g. a total of 250 ms leaves 10 ms after twelve steps.
		while (elapsed + 20 < total) {
			sprite.animate(20);
			elapsed += 20;
			assertFalse("finished after " + elapsed + " of " + total + " ms", sprite.isFinished());
		}
		sprite.animate(total - elapsed);
		assertTrue(sprite.isFinished());
		assertTrue(sprite.isLast());
		assertEquals(sheet.getFrameCount(2) - 1, sprite.frame);
		sprite.animate(1000);
		assertEquals(sheet.getFrameCount(2) - 1, sprite.frame);
	}

	@Test
	public void playsAreCountedAndRepeatsNeverFinish() {
		SpriteSheet sheet = menuSheet();
		int total = playTime(sheet, 0);
		Sprite twice = new Sprite(sheet, 10, 20);
		twice.setAnimation(0, 2);
		// After one full play of two, the sprite wraps back to frame 0 and is not yet finished.
		twice.animate(total);
		assertFalse(twice.isFinished());
		assertEquals(0, twice.frame);
		twice.animate(total);
		assertTrue(twice.isFinished());

		Sprite repeating = new Sprite(sheet, 0, 0);
		repeating.setAnimation(0, -1);
		// A count of -1 repeats, so even five plays and one more tick leave it unfinished.
		repeating.animate(total * 5 + SpriteSheet.TICK);
		assertFalse(repeating.isFinished());
		assertEquals(0, repeating.frame);
	}

	@Test
	public void askingAgainRestartsOnlyAFinishedAnimationAndMinusOneHides() {
		SpriteSheet sheet = menuSheet();
		int total = playTime(sheet, 0);
		Sprite sprite = new Sprite(sheet, 0, 0);
		sprite.setAnimation(0, 1);
		sprite.animate(total / 2);
		int frame = sprite.frame;
		assertTrue(frame > 0);
		// the game asks for the same animation every frame: it plays on
		sprite.setAnimation(0, 1);
		assertEquals(frame, sprite.frame);
		sprite.animate(total);
		assertTrue(sprite.isFinished());
		sprite.setAnimation(0, 1);
		assertFalse(sprite.isFinished());
		assertEquals(0, sprite.frame);

		sprite.setAnimation(-1, -1);
		assertEquals(-1, sprite.animation);
		sprite.animate(total);
		assertFalse(sprite.isFinished());
		assertFalse(sprite.isLast());
	}

	@Test
	public void soundPlaysAndStopsOnItsChannel() throws Exception {
		Sprite.setInterval(20);
		Sprite.setLimit(100);
		Sprite.loadResource("/3", 4);
		// The entry's first string is read as the sound's length in milliseconds, which sets how
		// long to wait.
		int length = Integer.parseInt(((String[]) Viewport.readEntry("/3", 4))[0]);
		Sprite.playSfx(0, 4, 1, 100, 2);
		assertTrue(Sprite.isPlaying(0));
		assertFalse(Sprite.isPlaying(1));
		Thread.sleep(length + 100);
		// updateAll runs after the wait so the channel sees that its sound's time is up.
		Sprite.updateAll();
		assertFalse(Sprite.isPlaying(0));
		assertEquals(1, Sprite.getLevel(0));

		// With 0 as the third argument the sound plays on past two of its lengths, and getLevel
		// counts at least 2.
		Sprite.playSfx(0, 4, 0, 100, 2);
		Thread.sleep(length * 2 + 50);
		assertTrue(Sprite.isPlaying(0));
		assertTrue(Sprite.getLevel(0) >= 2);
		Sprite.resetAll();
		assertEquals(0, Sprite.getLevel(0));
		Sprite.stopChannel(0);
		assertFalse(Sprite.isPlaying(0));
	}

	@Test
	public void soundsNotLoadedAndChannelsNotSetUpStaySilent() {
		Sprite.setInterval(20);
		Sprite.playSfx(0, 5, 1, 100, 2);
		assertFalse(Sprite.isPlaying(0));
		Sprite.loadResource("/3", 5);
		Sprite.playSfx(0, 5, 1, 100, 2);
		Sprite.playSfx(1, 5, 0, 100, 2);
		assertTrue(Sprite.isPlaying(0) && Sprite.isPlaying(1));
		Sprite.clearAll();
		assertFalse(Sprite.isPlaying(0) || Sprite.isPlaying(1));
		Sprite.unloadResource(5);
		Sprite.playSfx(0, 5, 1, 100, 2);
		assertFalse(Sprite.isPlaying(0));
		// a channel past the table is silent, as is every channel before setInterval
		Sprite.stopChannel(25);
		assertFalse(Sprite.isPlaying(25));
		assertEquals(0, Sprite.getLevel(25));
	}
}
