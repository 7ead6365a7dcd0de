/*
 * Launches the game, waits for the splash, stores the settings with menu 0 and checks that the
 * next start restores menu 0 with its first label showing text 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start with a saved game: the settings a session stored on leaving with a saved game
 * bring up the menu with Continue at the next start, read by the loader.
 */
public class StartWithSaveTest
{
    @Test
    public void storedSessionStartsAtContinue()
    {
        GameHarness.launch();
        GameHarness.waitFor("the splash", () -> GameScreen.loadStage == 0);
        // What Exit stores after a game was saved: the settings with menu 0.
        GameScreen.selectedMenu = 0;
        GameScreen.saveSettings();
        // Overwriting with 1 means only the stored settings can bring back 0.
        GameScreen.selectedMenu = 1;
        GameHarness.start();
        assertEquals(0, GameScreen.selectedMenu);
        assertArrayEquals(GameScreen.getTextBytes(5), GameScreen.arr_byLabel[0][0]);
    }
}
