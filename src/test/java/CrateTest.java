/*
 * Follows the crate in object slot 2 through a mode 0 game, using the phase in its state byte 0
 * and the powerup in byte 2, and moves objects by writing their positions to force contacts. The
 * crate is first touched while it falls, then left to open and rise, and its powerup is taken by
 * the player and later fetched by the helper in slot 1. The second half needs powerup 7 taken
 * first, which brings the helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The crate falls and hurts, opens at the bottom and rises with a powerup, and touching
 * it applies the powerup with its icon and timer. Powerup 7 brings the helper fish, which fetches
 * small fish and crates.
 */
public class CrateTest
{
    /**
     * Puts object slot 60 px below or above the helper, out of the player's reach.
     */
    private static void nearHelper(final int slot)
    {
        // Positions keep whole pixels in entries 4 and 5 and the same values shifted left by 12 in
        // entries 0 and 1, so both are set together.
        final int[] helper = GameScreen.objPos[1];
        final int[] pos = GameScreen.objPos[slot];
        pos[4] = helper[4];
        // Below the helper when its y is under 110, otherwise above; a helper at y 100 puts the
        // object at 160.
        pos[5] = helper[5] + (helper[5] < 110 ? 60 : -60);
        // 160 shifted left by 12 gives 655360.
        pos[0] = pos[4] << 12;
        pos[1] = pos[5] << 12;
    }

    @Test
    public void crateHurtsOpensAndGivesPowerups()
    {
        GameHarness.start();
        GameHarness.startGame(0);
        final byte[] crate = GameScreen.objState[2];
        GameHarness.play("a crate", () -> crate[0] == 1);
        final int y = GameScreen.objPos[2][5];
        GameHarness.play("the crate to fall", () -> GameScreen.objPos[2][5] > y + 10);
        GameHarness.touch(2, "the crate to hurt", () -> GameScreen.sceneId == -6);
        GameHarness.play("a level lost", () -> GameScreen.objState[0][0] == 6);
        // It opened there and rises with a random powerup, shown by that powerup's icon set.
        GameHarness.play("the powerup to rise", () -> crate[0] == 3 && GameScreen.sceneId == -3);
        // The random powerup is between 0 and 11 and never 8.
        assertTrue(crate[2] >= 0 && crate[2] < 12 && crate[2] != 8);
        assertEquals(crate[2], GameScreen.objAnim[2][1]);
        // The next crate falls from the top and opens only at the bottom.
        GameHarness.play("the next crate", () -> crate[0] == 1);
        GameHarness.play("the crate to open", () -> crate[0] == 2);
        // The crate opened only after reaching y 194 or lower down the screen.
        assertTrue(GameScreen.objPos[2][5] >= 194);
        GameHarness.play("the powerup to rise", () -> crate[0] == 3);
        // Forces powerup 7, the helper fish, before the player touches the crate.
        crate[2] = 7;
        GameHarness.touch(2, "the powerup", () -> GameScreen.powerupTimers[7] > 0);
        GameHarness.play("the crate to go", () -> crate[0] == 0);
        GameHarness.play("the icon and timer in the HUD", () -> GameHarness.pixel(16, 25) == 0x8000ff && GameHarness.pixel(26, 26) == 0xf0f0e0);
        // The helper fetches a small fish...
        final int food = GameHarness.smallestFish();
        final int score = GameScreen.score;
        nearHelper(food);
        GameHarness.playBeside(food, "the helper to fetch the fish", () -> GameScreen.score > score);
        // ...and a rising crate, whose powerup it applies: extra time.
        final int time = GameScreen.timeLeft;
        crate[2] = 10;
        GameScreen.setPendingBonus(3);
        // The helper must now reach the crate, whose fetch the wait then checks as a gain of at
        // least 18 in time with the crate gone.
        GameHarness.play("the rising crate", () -> crate[0] == 3);
        nearHelper(2);
        GameHarness.playBeside(2, "the helper to fetch the crate", () -> GameScreen.timeLeft >= time + 18 && crate[0] == 0);
    }
}
