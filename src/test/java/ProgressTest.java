import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Progress across a real restart. A first start, in a JVM of its own, boots the game with its
 * records in files, sets coins, the player's name and a pass on career level 0, saves through the
 * game's own save (handleMenuAction 0) and quits. This JVM then starts the game on the same
 * files; its boot loads the record (handleMenuAction 1). The pass unlocks career level 2, which
 * then starts a stage of its mode.
 */
public class ProgressTest {
	private static final int COINS = 1234;
	private static final String NAME = "ROBIN";
	private static int coins;
	private static String name;
	private static int bestScore;

	/** The first start: boot, set the progress, save, quit; status 1 when something failed or was thrown. */
	public static void main(String[] args) {
		int status = 1;
		try {
			GameDriver.bootToMainMenu("--rms", "file");
			Game.cardXPositions[0] = COINS;
			Game.playerNames[0] = NAME;
			Game.bestScores[0][0] = Game.colorTable[0][0][27];
			Game.handleMenuAction(0, Game.bannerIndex, true);
			status = GameDriver.thrown().isEmpty() ? 0 : 1;
		} finally {
			System.exit(status);
		}
	}

	@BeforeClass
	public static void firstStartThenRestart() throws Exception {
		File home = Files.createTempDirectory(new File("target").toPath(), "progress-").toFile();
		File log = new File(home, "first-start.log");
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				ProgressTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
		if (!first.waitFor(40, TimeUnit.SECONDS)) {
			first.destroyForcibly();
		}
		assertEquals("first start's exit status (its output: " + log + ")", 0, first.exitValue());

		System.setProperty("user.home", home.getPath());
		GameDriver.bootToMainMenu("--rms", "file");
		coins = Game.cardXPositions[0];
		name = Game.playerNames[0];
		bestScore = Game.bestScores[0][0];
	}

	@Test
	public void coinsNameAndBestScoreComeBackAfterRestart() {
		assertEquals(COINS, coins);
		assertEquals(NAME, name);
		assertEquals(Game.colorTable[0][0][27], bestScore);
	}

	@Test
	public void careerLevelTwoStartsTheStageOfItsModeInRowOf6() {
		// Tier 0, level 2: row 2 of the level table, entry 1 of "/6".
		int[] row = ((int[][]) Viewport.readEntry("/6", 1))[2];
		assertArrayEquals(row, Game.colorTable[0][2]);
		int stageState = stateOfMode(row[0]);

		// Career on a first visit: the tutorial offer, declined; the name, kept; the shop's
		// welcome; back (the shop's back key) to the tier picker; tier 0; level 2, whose band is
		// tapped once to pick and once to start.
		GameDriver.tapUntil(Game.menuItem1Rect, () -> Game.exitRequested2);
		GameDriver.tapChoice(false, () -> GameDriver.entered(37));
		GameDriver.tapUntil(Game.thirdArea, () -> GameDriver.entered(12));
		assertTrue("shop's welcome", Emulator.waitFor(() -> Game.exitRequested2, 3000));
		GameDriver.tapChoice(false, () -> !Game.exitRequested2);
		GameDriver.tapUntil(Game.backRect, () -> GameDriver.entered(28));
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(29));
		int[] levels = Game.venueListRect;
		GameDriver.tapUntil(levels[1] + levels[3] * 5 / 10, levels[2] + levels[4] / 2, () -> Game.bonus == 4);

		assertEquals(2, Game.bonusLevel);
		assertEquals(row[0], Game.bonusTime);
		// The loading state (4) holds the state it leads to; a touch goes on once it has loaded.
		assertEquals(stageState, Game.lastChoice);
		GameDriver.tapUntil(Game.selectRect, () -> GameDriver.entered(stageState));
		assertEquals("", GameDriver.thrown());
	}

	/** The play state of a level mode, as the career starts it. */
	private static int stateOfMode(int mode) {
		switch (mode) {
			case 4:
			case 5:
			case 7:
				return 17;
			case 6:
				return 16;
			case 11:
				return 34;
			default:
				return 15;
		}
	}
}
