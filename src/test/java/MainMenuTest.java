/*
 * Checks the main menu's slide animation and item selection by holding keys through GameHarness
 * and polling GameScreen fields. moveDelta is nonzero while the label slides and returns to 0 once
 * data[1], the current item, has changed, so each wait needs both conditions. Left from item 0
 * wraps to item 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Left and right slide the label with its arrow, select opens the item's scene, and the
 * right soft key leaves.
 */
public class MainMenuTest
{
    @Test
    public void slideSelectAndLeave()
    {
        GameHarness.start();
        final short[] data = GameScreen.arr_shMenuData[1];
        GameHarness.hold(GameHarness.RIGHT, "the label to slide right", () -> GameScreen.moveDelta > 0);
        // While sliding, the right arrow shows where image 1 showed.
        GameHarness.waitFor("the right arrow", () -> GameHarness.pixel(150, 170) == 0xffd040);
        GameHarness.waitFor("the next item", () -> GameScreen.moveDelta == 0 && data[1] == 1);
        // The pixel going back to its earlier colour shows the arrow is drawn only while the label
        // moves.
        GameHarness.waitFor("the arrow to go", () -> GameHarness.pixel(150, 170) == 0x2e6b8f);
        GameHarness.hold(GameHarness.LEFT, "the label to slide left", () -> GameScreen.moveDelta < 0);
        GameHarness.waitFor("the first item", () -> GameScreen.moveDelta == 0 && data[1] == 0);
        GameHarness.hold(GameHarness.LEFT, "the label to slide left", () -> GameScreen.moveDelta < 0);
        GameHarness.waitFor("the last item", () -> GameScreen.moveDelta == 0 && data[1] == 5);
        assertEquals(8, GameScreen.arr_byMenuItems[1][11]);
        GameHarness.openMenuItem(7);
        assertEquals(3, GameScreen.sceneId);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        // The right soft key on the main menu leads to scene 8, which sets Midlet.exitRequested.
        GameHarness.hold(GameHarness.SOFT_RIGHT, "scene 8", () -> GameScreen.sceneId == 8);
        assertTrue(Midlet.exitRequested);
    }
}
