/*
 * Plays a timed game until a fish is eaten, then uses the right soft key to save and leave. It
 * checks the GAMESF record and a menu that opens at item 0, with the label of text 5. It keeps the
 * score, time, target and each object's first state byte, zeroes the score and time, and opens
 * item 5, which must read the save back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The right soft key in play saves the game and returns to the menu, now with Continue,
 * which restores the game and plays on.
 */
public class SaveContinueTest
{
    @Test
    public void saveAndContinue() throws Exception
    {
        GameHarness.start();
        GameHarness.startGame(0);
        GameHarness.touch(GameHarness.smallestFish(), "the fish to be eaten", () -> GameScreen.score > 0);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        assertTrue(GameHarness.record("GAMESF").length > 0);
        // Menu 0 is the menu with Continue; StartTest sees menu 1 when no game is saved.
        assertEquals(0, GameScreen.selectedMenu);
        assertArrayEquals(GameScreen.getTextBytes(5), GameScreen.arr_byLabel[0][0]);
        final int score = GameScreen.score;
        final int time = GameScreen.timeLeft;
        final int target = GameScreen.targetScore;
        final byte[][] states = new byte[GameScreen.objectCount][];
        for (int i = 0; i < states.length; ++i)
        {
            states[i] = GameScreen.objState[i].clone();
        }
        // The state is overwritten before Continue reads it back.
        GameScreen.score = 0;
        GameScreen.timeLeft = 0;
        GameHarness.openMenuItem(5);
        assertEquals(score, GameScreen.score);
        // The time is compared within 1 s, which leaves room for the clock to move on between the
        // save and this check.
        assertEquals(time, GameScreen.timeLeft, 1);
        assertEquals(target, GameScreen.targetScore);
        assertEquals(states.length, GameScreen.objectCount);
        for (int i = 0; i < states.length; ++i)
        {
            assertEquals(states[i][0], GameScreen.objState[i][0]);
        }
        // After Continue the game goes back to play, scene -3.
        GameHarness.waitFor("play", () -> GameScreen.sceneId == -3);
    }
}
