/*
 * Causes a fault inside a frame by clearing visibleObjects, waits for state 2, then reads the
 * report lines and checks their text, two screen pixels and that the left soft key ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An exception in a frame shows the report screen with "Exit" on the left soft key,
 * which ends the MIDlet.
 */
public class ErrorScreenTest
{
    /**
     * The glyph bytes of s, as chars, to search the report for.
     */
    private static String glyphs(final String s)
    {
        // The hibyte constructor turns each byte into the char 0 to 255 of the same value, so
        // glyph bytes compare one for one with the report lines built the same way.
        return new String(GameScreen.toByteString(s), 0);
    }

    @Test
    public void reportScreenAndExit()
    {
        GameHarness.start();
        GameHarness.startGame(0);
        // A fault inside a frame: the list of objects to draw is gone.
        GameScreen.visibleObjects = null;
        GameHarness.waitFor("the report screen", () -> GameScreen.currentState == 2);
        // Two more frames let the report be drawn before its pixels are read.
        GameHarness.frames(2);
        final StringBuilder report = new StringBuilder();
        for (final byte[] line : GameScreen.arr_byDebugText)
        {
            report.append(new String(line, 0));
        }
        assertTrue(report.toString().contains(glyphs("NullPointerException")));
        // The report names scene -3, the play scene in which the fault happened.
        assertTrue(report.toString().contains(glyphs(", SID: -3")));
        // "Exit" at the bottom left, on the report's frame.
        assertEquals(0xf0f0e0, GameHarness.pixel(2, 200));
        assertEquals(0x3859a9, GameHarness.pixel(88, 40));
        GameHarness.hold(GameHarness.SOFT_LEFT, "the end", () -> Midlet.exitRequested);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> GameHarness.display() == null);
    }
}
