/*
 * Opens the new-game scene from menu item 6 and checks its mode list and the animated preview of
 * each mode. It then starts mode 0 and waits through the intro, scene -1, to play, scene -3. As
 * read here, arr_shMenuData[2][1] is the highlighted mode. The preview drives game fields:
 * partnerSprite for the bouncing pair, and sliderX and pendingLevel for the fish that swims.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scene 1 lists the two modes with a preview below, select starts the mode, back returns.
 */
public class NewGameTest
{
    @Test
    public void chooseModeWithPreview()
    {
        GameHarness.start();
        GameHarness.openMenuItem(6);
        // Mode 0 previews two fish bouncing in the window, drawn over image 3.
        assertEquals(0, GameScreen.arr_shMenuData[2][1]);
        GameHarness.frames(2);
        assertEquals(0x1f5f7a, GameHarness.pixel(2, 110));
        // The partner sprite is one of the three sprites that start at the type-16 entry of
        // arr_shTypeSprite.
        assertTrue(GameScreen.partnerSprite >= GameScreen.arr_shTypeSprite[16] && GameScreen.partnerSprite < GameScreen.arr_shTypeSprite[16] + 3);
        GameHarness.hold(GameHarness.DOWN, "the second mode", () -> GameScreen.arr_shMenuData[2][1] == 1);
        // Mode 1 previews one fish that swims right and grows with its x.
        final int x = GameScreen.sliderX;
        // The fish must move more than 30 px and pass level 6 before the wait ends.
        GameHarness.waitFor("the fish to swim and grow", () -> GameScreen.sliderX > x + 30 && GameScreen.pendingLevel > 6);
        GameHarness.hold(GameHarness.UP, "the first mode", () -> GameScreen.arr_shMenuData[2][1] == 0);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        GameHarness.openMenuItem(6);
        GameHarness.hold(GameHarness.FIRE, "the intro", () -> GameScreen.sceneId == -1);
        assertEquals(0, GameScreen.gameMode);
        assertTrue(GameScreen.arr_byScreenLines.length > 0);
        GameHarness.waitFor("play", () -> GameScreen.sceneId == -3);
    }
}
