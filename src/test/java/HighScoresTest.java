/*
 * Drives the running game through GameHarness to the high-score scene and checks its two tables
 * against GameScreen state and screen pixels. It first reads the ten rows of both tables, then
 * uses the left soft key to switch tables, down and up to scroll, and the right soft key to leave.
 * Each hold waits on a GameScreen field that the key changes, so a step only runs once the frame
 * loop has reacted to the one before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Two tables that the left soft key switches, scrolled with up and down, with ten
 * default entries while nothing is stored.
 */
public class HighScoresTest
{
    @Test
    public void defaultTablesSwitchAndScroll()
    {
        GameHarness.start();
        GameHarness.openMenuItem(7);
        for (int tab = 0; tab < 2; ++tab)
        {
            for (int entry = 0; entry < 10; ++entry)
            {
                // Names for one table sit back to back in one byte array, and entry i spans
                // offsets index[i] to index[i + 1], so the offsets array needs eleven values for
                // ten rows.
                final short[] index = GameScreen.arr_shHiscoreNameOfs[tab];
                assertArrayEquals(GameScreen.getTextBytes(50), Arrays.copyOfRange(GameScreen.arr_byHiscoreNames[tab], index[entry], index[entry + 1]));
                assertEquals(0, GameScreen.arr_iHiscoreScores[tab][entry]);
            }
        }
        // The title names the table's mode: "Wave game" is narrower than "Timed game".
        assertEquals(1, GameScreen.hiscoreTab);
        assertEquals(0x3c4f6e, GameHarness.pixel(56, 10));
        GameHarness.hold(GameHarness.SOFT_LEFT, "the other table", () -> GameScreen.hiscoreTab == 0);
        assertEquals(0xf0f0e0, GameHarness.pixel(56, 10));
        // Nine of the ten rows fit, so the table scrolls by one.
        assertEquals(9, GameScreen.menuState[0]);
        GameHarness.hold(GameHarness.DOWN, "the table to scroll", () -> GameScreen.menuState[2] == 1);
        // A second down press, seen as a nonzero key mask, must leave the scroll at 1, since ten
        // rows over nine visible allow only one step.
        GameHarness.hold(GameHarness.DOWN, "a frame", () -> GameScreen.keyMask != 0);
        assertEquals(1, GameScreen.menuState[2]);
        GameHarness.hold(GameHarness.UP, "the table to scroll back", () -> GameScreen.menuState[2] == 0);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
    }
}
