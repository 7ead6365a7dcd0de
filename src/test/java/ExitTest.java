/*
 * Opens the menu item labelled text 11, then checks that the MIDlet ends, the frame loop stops and
 * a settings record of 10 bytes was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Exit item saves the settings and ends the MIDlet.
 */
public class ExitTest
{
    @Test
    public void exitSavesSettingsAndEnds() throws Exception
    {
        GameHarness.start();
        GameHarness.openMenuItem(11);
        assertTrue(Midlet.exitRequested);
        GameHarness.waitFor("the MIDlet to be destroyed", () -> GameHarness.display() == null);
        final long last = GameScreen.lastPaintTime;
        // If no frame is drawn during 300 ms, lastPaintTime stays the same.
        Thread.sleep(300L);
        assertEquals("the frame loop has stopped", last, GameScreen.lastPaintTime);
        assertTrue(GameHarness.record("SETTINGSSF").length == 10);
        assertNull(GameHarness.display());
    }
}
