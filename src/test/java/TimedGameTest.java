/*
 * Drives one timed game from the menu through GameHarness while reading and forcing GameScreen's
 * shared static state: objState[0][0] holds the player's level, timeLeft the clock and sceneId the
 * current scene. Each step forces a value, plays frames until a condition holds, then checks the
 * result. The steps build on the state left by the ones before, so they must run in this order on
 * one game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The timed game. The clock counts down from 90 s, eating scores and adds time, the level
 * target grows the player, bigger fish and the end of the time cost a level, and below level 6
 * the game is over.
 */
public class TimedGameTest
{
    @Test
    public void clockEatingGrowingHurtsAndGameOver()
    {
        GameHarness.start();
        GameHarness.startGame(0);
        final int[] time = {GameScreen.timeLeft};
        // The clock counts down from 90 s, so by now it lies strictly between 80 and 90.
        assertTrue(time[0] < 90 && time[0] > 80);
        GameHarness.play("the clock to count down", () -> GameScreen.timeLeft < time[0]);
        // The start level at difficulty 1 is 7. Eating the smallest fish there scores 10 + 5 * 5
        // and adds (5 + 2 * 5) / 4 = 3 s.
        assertEquals(7, GameScreen.objState[0][0]);
        final int food = GameHarness.smallestFish();
        // Points fall by 5 for each level the fish is nearer the player's, so a level-6 fish at
        // player level 7 would give 10.
        final int points = 10 + 5 * (7 - GameScreen.objState[food][0] - 1);
        time[0] = GameScreen.timeLeft;
        GameHarness.touch(food, "the fish to be eaten", () -> GameScreen.score > 0);
        assertEquals(points, GameScreen.score);
        assertTrue("eating adds time", GameScreen.timeLeft > time[0]);
        // The target left reaches 0: the player grows, and the next level's target is set.
        GameScreen.targetScore = 1;
        GameHarness.touch(GameHarness.smallestFish(), "the fish to be eaten", () -> GameScreen.score > points);
        GameHarness.play("the player to grow", () -> GameScreen.objState[0][0] == 8);
        assertEquals(160 + 80 + 40 * 3, GameScreen.targetScore);
        // A bigger fish hurts: scene -6, a level and 10 s lost.
        GameHarness.play("the player to recover", () -> GameScreen.objState[0][1] == 0);
        time[0] = GameScreen.timeLeft;
        GameHarness.touch(GameHarness.findFish(9, 16), "the hurt", () -> GameScreen.sceneId == -6);
        // The lost level may still be pending when the scene appears, so either the pending value
        // or the current level must be 7.
        assertEquals(7, GameScreen.pendingLevel >= 0 ? GameScreen.pendingLevel : GameScreen.objState[0][0]);
        // Up to 2 s more than the 10 s penalty allows for clock ticks while the hurt plays.
        assertTrue(GameScreen.timeLeft <= time[0] - 10 && GameScreen.timeLeft >= time[0] - 12);
        GameHarness.play("play again", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][1] == 0);
        // At 0 s, 23 s are added, a level is lost and scene -5 shows.
        GameScreen.timeLeft = 1;
        GameHarness.play("the time out", () -> GameScreen.sceneId == -5);
        // The delta of 1 allows for the clock ticking while the scene plays.
        assertEquals(23, GameScreen.timeLeft, 1);
        GameHarness.play("level 6", () -> GameScreen.objState[0][0] == 6);
        GameHarness.play("play again", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][1] == 0);
        // Below level 6 the game is over.
        GameHarness.touch(GameHarness.findFish(7, 16), "game over", () -> GameScreen.sceneId == -9);
        assertEquals(6, GameScreen.objState[0][0]);
        GameHarness.waitFor("the main menu", () -> GameScreen.sceneId == 2);
        assertEquals(1, GameScreen.selectedMenu);
    }
}
