/*
 * Checks the three ways play pauses. A manual pause freezes both timeLeft and object 0's x, and a
 * second press of the left soft key resumes at once. Hiding the canvas, or a long gap between
 * frames, sets paused and then, on the next frames, currentState 1 with message 27 in actionBox.
 * resumeFromMessage asserts that state and then resumes with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The left soft key toggles pause in play; hiding the canvas, or a gap of more than 3 s
 * between frames, pauses behind message 27, whose left key resumes.
 */
public class PauseTest
{
    private static void resumeFromMessage()
    {
        assertTrue(GameScreen.paused);
        assertEquals(13, GameScreen.actionParams[1]);
        assertEquals(27, GameScreen.actionBox[0]);
        GameHarness.hold(GameHarness.SOFT_LEFT, "the game to resume", () -> GameScreen.currentState == 0 && !GameScreen.paused);
    }

    @Test
    public void softKeyHidingAndGapsPause()
    {
        GameHarness.start();
        GameHarness.startGame(0);
        GameHarness.hold(GameHarness.SOFT_LEFT, "pause", () -> GameScreen.paused);
        final int time = GameScreen.timeLeft;
        // Object 0's x is kept so the check below can prove the object did not move while the game
        // was paused.
        final int x = GameScreen.objPos[0][0];
        GameHarness.frames(25);
        assertEquals(time, GameScreen.timeLeft);
        assertEquals(x, GameScreen.objPos[0][0]);
        GameHarness.hold(GameHarness.SOFT_LEFT, "play", () -> !GameScreen.paused);
        // Hiding the canvas behind another screen, then showing it again.
        Midlet.getDisplay().setCurrent(new Canvas()
        {
            protected void paint(final Graphics g)
            {
            }
        });
        GameHarness.waitFor("the game to pause", () -> GameScreen.paused);
        // Showing the game canvas again is what brings up the pause message.
        Midlet.getDisplay().setCurrent(GameScreen.getInstance());
        GameHarness.waitFor("the pause message", () -> GameScreen.currentState == 1);
        resumeFromMessage();
        // A frame that comes more than 3 s after the last one.
        GameHarness.waitFor("the pause message", () ->
        {
            GameHarness.frames(1);
            // Setting lastPaintTime 3.5 s back between two frames makes the second frame see a gap
            // of more than 3 s. The frame loop keeps running, so the wait repeats the pair until
            // the message shows.
            GameScreen.lastPaintTime = System.currentTimeMillis() - 3500L;
            GameHarness.frames(1);
            return GameScreen.currentState == 1;
        });
        resumeFromMessage();
    }
}
