/*
 * Plays one wave game through GameHarness against GameScreen's static state, checking lives, wave
 * clearing, the bonus round and game over in sequence. clearWave forces the player to the top
 * level with a target of 1, so that a single eaten fish clears the wave. After each intro scene
 * appears, the test waits one more frame before reading its text lines. Later steps depend on the
 * lives, wave and bonus state left by earlier ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The wave game. Lives in the HUD, a hurt costs one, the top level clears the wave with
 * an extra life, every third wave is a bonus round, and no lives left ends the game.
 */
public class WaveGameTest
{
    /**
     * Grows the player to the wave's top level and eats once more, which clears the wave.
     */
    private static void clearWave()
    {
        // The game applies pendingLevel itself, so the next line plays until the level actually
        // reaches maxLevel.
        GameScreen.pendingLevel = GameScreen.maxLevel;
        GameHarness.play("the top level", () -> GameScreen.objState[0][0] == GameScreen.maxLevel);
        // With a target of 1, the next eaten fish reaches it while at the top level, which clears
        // the wave.
        GameScreen.targetScore = 1;
        // The score is captured first, so the wait ends only once this fish has scored.
        final int score = GameScreen.score;
        GameHarness.touch(GameHarness.smallestFish(), "the fish to be eaten", () -> GameScreen.score > score);
        GameHarness.play("the wave to clear", () -> GameScreen.sceneId == -8);
    }

    @Test
    public void livesWavesBonusRoundAndGameOver()
    {
        GameHarness.start();
        GameHarness.startGame(1);
        assertEquals(2, GameScreen.lives);
        // The pixel check confirms that the HUD draws the lives.
        assertEquals(0xff6080, GameHarness.pixel(159, 8));
        GameHarness.touch(GameHarness.findFish(7, 16), "the hurt", () -> GameScreen.sceneId == -6);
        assertEquals(1, GameScreen.lives);
        GameHarness.play("play again", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][1] == 0);
        clearWave();
        GameHarness.waitFor("the next wave's intro", () -> GameScreen.sceneId == -1);
        // A scene's text is set after its id, in the same frame, so the text is read after it.
        GameHarness.frames(1);
        // Clearing the wave gave back the life lost to the hurt: 1 + 1 = 2.
        assertEquals(2, GameScreen.lives);
        assertEquals(1, GameScreen.wave);
        assertArrayEquals(GameScreen.toByteString("1"), GameScreen.arr_byScreenLines[1]);
        // The wave after the second is the first bonus round: 60 s at level 9.
        GameScreen.wave = 2;
        GameHarness.play("play", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][1] == 0);
        clearWave();
        GameHarness.waitFor("the bonus round's intro", () -> GameScreen.sceneId == -2);
        GameHarness.frames(1);
        assertTrue(GameScreen.bonusMode);
        assertArrayEquals(GameScreen.getTextBytes(25), GameScreen.arr_byScreenLines[0]);
        GameHarness.play("the bonus round", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][0] == 9);
        // The round starts at 60 s, and a few seconds may already have passed.
        assertTrue(GameScreen.timeLeft > 55 && GameScreen.timeLeft <= 60);
        GameScreen.timeLeft = 1;
        GameHarness.play("the bonus round's result", () -> GameScreen.sceneId == -7);
        GameHarness.frames(1);
        final byte[][] lines = GameScreen.arr_byScreenLines;
        // The result screen's last text line shows targetScore.
        assertArrayEquals(GameScreen.toByteString(String.valueOf(GameScreen.targetScore)), lines[lines.length - 1]);
        GameHarness.waitFor("the fourth wave's intro", () -> GameScreen.sceneId == -1);
        // After the bonus round, the wave count reads 4 and bonus mode is off again.
        assertEquals(4, GameScreen.wave);
        assertTrue(!GameScreen.bonusMode);
        // A hurt with the last life ends the game.
        GameScreen.lives = 1;
        GameHarness.play("play", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][1] == 0);
        GameHarness.touch(GameHarness.findFish(7, 16), "game over", () -> GameScreen.sceneId == -9);
        // The hurt takes the last life to 0.
        assertEquals(0, GameScreen.lives);
    }
}
