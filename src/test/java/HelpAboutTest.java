/*
 * Opens the help item, labelled text 9, and reads its message box array as the test uses it: entry
 * 0 the text id, entries 3 and 4 giving one page's height, entry 9 the scroll, entry 10 its
 * maximum, entries 6 to 8 the lines' vertical range, and line records of three ints from entry 17.
 * It pages down and up, checks for icon pixels, then opens the about item, text 10, and returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help and about show texts 4 and 37 in boxes that scroll a page at a time, the help
 * with the powerup icons; back returns.
 */
public class HelpAboutTest
{
    @Test
    public void scrollHelpAndAbout()
    {
        GameHarness.start();
        GameHarness.openMenuItem(9);
        final int[] help = GameScreen.msgBox;
        assertEquals(4, help[0]);
        int icons = 0;
        for (int line = help[17]; line < help.length; line += 3)
        {
            // An icon line is a record with -128 first and 0 third; the help holds 12 of them.
            icons += help[line] == -128 && help[line + 2] == 0 ? 1 : 0;
        }
        assertEquals(12, icons);
        // One page is the visible lines' height, and the last page stops at the maximum scroll.
        final int page = help[3] * help[4];
        // The maximum caps each page: with a page of 60 and a maximum of 100, the second page
        // stops at 100.
        GameHarness.hold(GameHarness.DOWN, "a page down", () -> help[9] == Math.min(page, help[10]));
        GameHarness.hold(GameHarness.DOWN, "the next page", () -> help[9] == Math.min(2 * page, help[10]));
        // Icons show among the lines: pixels neither of the box, the glyphs nor the scrollbar.
        int iconPixels = 0;
        for (int y = help[6]; y < help[8]; ++y)
        {
            // Scans one column at x 88 over the lines' range.
            final int colour = GameHarness.pixel(88, y);
            iconPixels += colour != 0x3859a9 && colour != 0xf0f0e0 ? 1 : 0;
        }
        assertTrue(iconPixels > 0);
        // One page up from wherever the second page stopped.
        GameHarness.hold(GameHarness.UP, "a page up", () -> help[9] == Math.min(2 * page, help[10]) - page);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        // Closing the box clears msgBox.
        assertNull(GameScreen.msgBox);
        GameHarness.openMenuItem(10);
        assertEquals(37, GameScreen.msgBox[0]);
        assertTrue(GameScreen.msgBox[1] > 3);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
    }
}
