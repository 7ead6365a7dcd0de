/*
 * Plays a timed game to game over with a score that ranks, then drives the name-entry scene key by
 * key and checks what is stored. As the assertions read it, menuState holds the cursor column at
 * 0, the row at 1, the page at 4 and the name length at 7. After the right soft key the table
 * scene reads back the RESULTSSF3 record. The test then checks the stored row and its red
 * highlight, which is gone when the table is opened again from the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A score over 100 that reaches the table opens the name entry: the cursor moves over the
 * glyph grid, index 14 turns the page, '^' deletes, and a name holds 6 glyphs at most. The right
 * soft key stores it in the mode's table and shows the table.
 */
public class NameEntryTest
{
    /**
     * Types the glyph under the cursor; the game takes one every 500 ms.
     */
    private static void type(final int length)
    {
        // Eleven frames, at the 20 or so a second that StartTest expects, outlast the 500 ms gap
        // between accepted glyphs; without them the select could be dropped and the hold would
        // wait for a length that never comes.
        GameHarness.frames(11);
        GameHarness.hold(GameHarness.FIRE, "the name to change", () -> GameScreen.menuState[7] == length);
    }

    @Test
    public void enterAndStoreName() throws Exception
    {
        GameHarness.start();
        // With a table stored, the insert keeps the table in memory instead of resetting it, so nine
        // scores set above this game's send it to rank 9, below the visible rows.
        GameScreen.saveHiscores();
        // Ranks 0 to 8 of the timed table get 1000 points, above this game's 500, so the only
        // place left for it is rank 9.
        Arrays.fill(GameScreen.arr_iHiscoreScores[0], 0, 9, 1000);
        GameHarness.startGame(0);
        GameScreen.score = 500;
        GameScreen.pendingLevel = 6;
        GameHarness.play("level 6", () -> GameScreen.objState[0][0] == 6);
        // At level 6 a hurt ends the game, as RulesTest checks, so this touch leads to scene -9
        // and then to the name entry, scene 4.
        GameHarness.touch(GameHarness.findFish(7, 16), "game over", () -> GameScreen.sceneId == -9);
        GameHarness.waitFor("the name entry", () -> GameScreen.sceneId == 4);
        GameHarness.frames(2);
        assertEquals(9, GameScreen.hiscoreRank);
        GameHarness.hold(GameHarness.RIGHT, "the cursor to move", () -> GameScreen.menuState[0] == 1);
        type(1);
        GameHarness.hold(GameHarness.STAR, "the next page", () -> GameScreen.menuState[4] == 1);
        type(2);
        final byte[] name = GameScreen.toByteString("Bb");
        // Column 1 gave "B" on the first page and "b" on the second, so the name reads "Bb".
        assertArrayEquals(name, Arrays.copyOf(GameScreen.arr_byNameEntry, 2));
        // Up wraps to the last row and left from the first column to the last cell, '^'.
        GameHarness.hold(GameHarness.UP, "the last row", () -> GameScreen.menuState[1] == 3);
        GameHarness.hold(GameHarness.LEFT, "the first column", () -> GameScreen.menuState[0] == 0);
        // Row 3, column 7 is grid cell 3 * 8 + 7 = 31, the '^' checked next.
        GameHarness.hold(GameHarness.LEFT, "the delete cell", () -> GameScreen.menuState[0] == 7);
        assertEquals(GameScreen.toByteString("^")[0], GameScreen.arr_byGlyphGrid[31]);
        // Typing '^' removes the last glyph, so the length drops from 2 to 1 and leaves "B".
        type(1);
        GameHarness.hold(GameHarness.RIGHT, "the first column", () -> GameScreen.menuState[0] == 0);
        // Column 0 of row 3 on the second page adds a 'y' each time, so the name grows from "B" to
        // "Byyyyy" at length 6.
        for (int length = 2; length <= 6; ++length)
        {
            type(length);
        }
        GameHarness.frames(11);
        // A seventh select reaches the game as a key press, yet the length stays at 6, the cap.
        GameHarness.hold(GameHarness.FIRE, "a frame", () -> GameScreen.keyMask != 0);
        GameHarness.frames(2);
        assertEquals(6, GameScreen.menuState[7]);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the table", () -> GameScreen.sceneId == 3);
        assertEquals(0, GameScreen.hiscoreTab);
        assertTrue(GameHarness.record("RESULTSSF3").length > 0);
        // The table shown was read back from the store, with the name in the mode's table only.
        final short[] index = GameScreen.arr_shHiscoreNameOfs[0];
        assertEquals(1000, GameScreen.arr_iHiscoreScores[0][8]);
        // The new score went in at rank 9, below the nine scores of 1000.
        assertEquals(500, GameScreen.arr_iHiscoreScores[0][9]);
        assertArrayEquals(GameScreen.toByteString("Byyyyy"), Arrays.copyOfRange(GameScreen.arr_byHiscoreNames[0], index[9], index[10]));
        assertEquals(0, GameScreen.arr_iHiscoreScores[1][0]);
        // The new rank is on the last of the nine visible rows, filled in red.
        GameHarness.frames(2);
        // The table has scrolled by one row, so rank 9 is the last visible row.
        assertEquals(1, GameScreen.menuState[2]);
        assertEquals(0xff0f03, GameHarness.pixel(1, 172));
        assertNotEquals(0xff0f03, GameHarness.pixel(1, 160));
        // The other mode's table, at the same scroll, has no red row.
        GameHarness.hold(GameHarness.SOFT_LEFT, "the other table", () -> GameScreen.hiscoreTab == 1);
        GameHarness.frames(2);
        assertNotEquals(0xff0f03, GameHarness.pixel(1, 172));
        GameHarness.hold(GameHarness.SOFT_LEFT, "the mode's table", () -> GameScreen.hiscoreTab == 0);
        // Left and opened again from the menu, the table has no highlight.
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        GameHarness.openMenuItem(7);
        GameHarness.frames(2);
        // Leaving the table set hiscoreRank back to -128, the value for no rank, so no row is
        // filled.
        assertEquals(-128, GameScreen.hiscoreRank);
        assertEquals(0, GameScreen.menuState[2]);
        assertNotEquals(0xff0f03, GameHarness.pixel(1, 172));
    }
}
