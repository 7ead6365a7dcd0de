/*
 * Plays the game through GameHarness and types each cheat sequence, read by reflection from
 * GameScreen's arrays, on the digit keys. Each check reads the static state the sequence should
 * change: level, time, powerup timers, score, the debug flag, then lives and the wave in the
 * second mode. The steps run in order in one game, each starting from the state the previous step
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Each key sequence of arr_iCheatCodes, typed on the digit keys in play, runs its
 * applyCheat effect.
 */
public class CheatCodesTest
{
    /**
     * Reads a private static int array of GameScreen.
     */
    private static int[] field(final String name) throws Exception
    {
        final Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[]) field.get(null);
    }

    /**
     * Types sequence i: as many digits as its mask compares, the first digit in the highest
     * nibble.
     */
    private static void type(final int i) throws Exception
    {
        final int code = field("arr_iCheatCodes")[i];
        final int mask = field("arr_iCheatMasks")[i];
        // The mask decides the length: -1 compares all 8 nibbles, 0x0FFFFFFF the low 7, any other
        // mask 6.
        final int digits = mask == -1 ? 8 : mask == 0x0FFFFFFF ? 7 : 6;
        // Waits for play, scene -3, so the digits reach the game and not a menu.
        GameHarness.play("play", () -> GameScreen.sceneId == -3);
        for (int d = digits - 1; d >= 0; --d)
        {
            // Clears nearby objects before each digit, so nothing hits the player while the
            // sequence is typed.
            GameHarness.clearWay(-1);
            // 48 is the key code of the 0 key, so each nibble taps its digit; code 0x123456 with 6
            // digits taps 1 first, as key 49.
            GameHarness.tap(48 + (code >>> (d << 2) & 0xF));
        }
    }

    @Test
    public void sequencesRunTheirEffects() throws Exception
    {
        GameHarness.start();
        GameHarness.startGame(0);
        final int level = GameScreen.objState[0][0];
        type(2);
        GameHarness.play("a level more", () -> GameScreen.objState[0][0] == level + 1);
        final int time = GameScreen.timeLeft;
        type(3);
        assertTrue(GameScreen.timeLeft >= time + 18);
        // Pairs of sequence and powerup timer: sequence 4 sets timer 11, 5 sets 2, 6 sets 1, 7
        // sets 7 and 10 sets 3.
        final int[] powerups = {4, 11, 5, 2, 6, 1, 7, 7, 10, 3};
        for (int i = 0; i < powerups.length; i += 2)
        {
            type(powerups[i]);
            assertTrue("sequence " + powerups[i], GameScreen.powerupTimers[powerups[i + 1]] > 0);
        }
        final int score = GameScreen.score;
        type(8);
        assertEquals(score + 1000, GameScreen.score);
        // The debug line of the HUD, at its top centre.
        type(9);
        final Field debug = GameScreen.class.getDeclaredField("debugMode");
        debug.setAccessible(true);
        assertTrue(debug.getBoolean(null));
        GameHarness.play("the debug line", () -> GameHarness.pixel(88, 4) == 0xf0f0e0);
        // Sequences 1 and 0 act in the wave game.
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        GameHarness.startGame(1);
        final int lives = GameScreen.lives;
        type(1);
        assertEquals(lives + 1, GameScreen.lives);
        // Typing sequence 0 should end the wave, so the test waits for scene -8.
        type(0);
        GameHarness.waitFor("the wave to clear", () -> GameScreen.sceneId == -8);
    }
}
