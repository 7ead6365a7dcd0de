/*
 * Calls GameScreen's rule methods one at a time on its static state, after the harness has loaded
 * the game and stopped the frame loop, so no frame changes a field between a call and its
 * assertions. newGame sets up a game in play. applyPending runs one paused tick to apply what the
 * rule methods only queue. clearPending resets the queued scene, the pending state, the player
 * action and objState[0][1], so each case starts with nothing pending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, called one at a time once the loader has run and the frame loop
 * has stopped: scoring and level targets, hurts and game over, the high-score insert, the save
 * and load of a game, and the text box's wrap and scroll.
 */
public class RulesTest
{
    @BeforeClass
    public static void loadThenStopFrames()
    {
        GameHarness.start();
        // The loader runs in frames, so the frames can only stop after start returns; if they kept
        // running, ticks would change fields between a call and its check.
        GameHarness.stopFrames();
    }

    private static void clearPending()
    {
        // -128 stands for none in the queued scene, pending state, hiscoreRank and pendingLevel,
        // as the assertions below read them.
        GameScreen.queuedSceneId = -128;
        GameScreen.pendingState = -128;
        GameScreen.pendingPlayerAction = -1;
        GameScreen.objState[0][1] = 0;
    }

    /**
     * A new game of the mode at difficulty 1, in play, with its start level applied.
     */
    private static void newGame(final int mode)
    {
        GameScreen.gameMode = mode;
        GameScreen.difficulty = 1;
        GameScreen.pendingLevel = 6;
        GameScreen.startNewGame();
        // Scene -3 is play; the cases with scenes -5 and -4 show that outside it nothing scores or
        // hurts.
        GameScreen.sceneId = -3;
        applyPending();
        clearPending();
    }

    /**
     * One tick while paused, which applies the pending level, crate and player changes only.
     */
    private static void applyPending()
    {
        GameScreen.paused = true;
        GameScreen.tickGame(System.currentTimeMillis());
        GameScreen.paused = false;
    }

    @Test
    public void scoringAndLevelTargets()
    {
        newGame(0);
        assertEquals(7, GameScreen.objState[0][0]);
        assertEquals(160 + 80 + 40 * 2, GameScreen.targetScore);
        // 10 points and 5 more for each level of difference beyond the difficulty, and
        // (5 + 2 * that) / 4 s, at least 1.
        GameScreen.timeLeft = 50;
        // Traced at level 7, difficulty 1: a level-1 catch is 6 levels apart, 5 beyond the
        // difficulty, so it gives 10 + 5 * 5 = 35 points and (5 + 10) / 4 = 3 s, which takes 50 to
        // 53.
        GameScreen.respawnObject(3, 1, 2);
        assertEquals(35, GameScreen.score);
        assertEquals(320 - 35, GameScreen.targetScore);
        assertEquals(53, GameScreen.timeLeft);
        // A same-level catch gives 10 points and (5 + 0) / 4 = 1 s, so the score is 45 and the
        // time 54.
        GameScreen.respawnObject(3, 7, 2);
        assertEquals(45, GameScreen.score);
        assertEquals(54, GameScreen.timeLeft);
        // The target reached grows the player, and the next one is 40 more.
        GameScreen.targetScore = 10;
        // The 10 points meet the target of 10, so level 8 is queued; it takes effect only after
        // applyPending, and the target becomes 320 + 40 = 360.
        GameScreen.respawnObject(3, 7, 2);
        assertEquals(8, GameScreen.pendingLevel);
        applyPending();
        assertEquals(8, GameScreen.objState[0][0]);
        assertEquals(360, GameScreen.targetScore);
        // Outside play nothing scores.
        GameScreen.sceneId = -5;
        GameScreen.respawnObject(3, 1, 2);
        // The score stays at the 55 from before: 45 + 10.
        assertEquals(55, GameScreen.score);
        // In the wave game the top level clears the wave instead of growing.
        newGame(1);
        assertEquals(6, GameScreen.objState[0][0]);
        assertEquals(100 + 50, GameScreen.targetScore);
        assertEquals(11, GameScreen.maxLevel);
        GameScreen.objState[0][0] = 11;
        GameScreen.targetScore = 5;
        // At maxLevel 11, reaching the target queues scene -8 and clears pendingLevel to -128, so
        // the player does not grow past the top level.
        GameScreen.respawnObject(3, 0, 2);
        assertEquals(-8, GameScreen.queuedSceneId);
        assertEquals(-128, GameScreen.pendingLevel);
        // A bonus round collects the points instead.
        clearPending();
        GameScreen.bonusMode = true;
        GameScreen.targetScore = 0;
        GameScreen.respawnObject(3, 0, 2);
        // From level 11 a level-0 catch is 10 levels beyond the difficulty, so 10 + 5 * 10 = 60
        // points are added to targetScore rather than taken from it.
        assertEquals(10 + 5 * 10, GameScreen.targetScore);
        assertEquals(-128, GameScreen.queuedSceneId);
        GameScreen.bonusMode = false;
    }

    @Test
    public void hurtsAndGameOver()
    {
        newGame(0);
        GameScreen.timeLeft = 30;
        // At level 7 a hurt queues level 6, takes 10 s from 30, queues scene -6 and sets player
        // action 1.
        GameScreen.hurtPlayer();
        assertEquals(6, GameScreen.pendingLevel);
        assertEquals(20, GameScreen.timeLeft);
        assertEquals(-6, GameScreen.queuedSceneId);
        assertEquals(1, GameScreen.pendingPlayerAction);
        // No second hurt while the first one is pending.
        GameScreen.queuedSceneId = -128;
        GameScreen.hurtPlayer();
        assertEquals(-128, GameScreen.queuedSceneId);
        assertEquals(20, GameScreen.timeLeft);
        // The penalty only takes time above it; at 0 s time is added instead.
        clearPending();
        GameScreen.timeLeft = 8;
        GameScreen.hurtPlayer();
        assertEquals(8, GameScreen.timeLeft);
        clearPending();
        GameScreen.timeLeft = 0;
        GameScreen.hurtPlayer();
        // With no time left, a hurt adds time and queues scene -5 rather than -6.
        assertEquals(23, GameScreen.timeLeft);
        assertEquals(-5, GameScreen.queuedSceneId);
        // Below level 6 the game is over.
        clearPending();
        GameScreen.objState[0][0] = 6;
        GameScreen.hurtPlayer();
        // At level 6 there is no lower level, so the hurt queues game over, scene -9.
        assertEquals(-9, GameScreen.queuedSceneId);
        assertEquals(6, GameScreen.pendingLevel);
        // Only play hurts.
        clearPending();
        GameScreen.sceneId = -4;
        GameScreen.hurtPlayer();
        assertEquals(-128, GameScreen.queuedSceneId);
        // The wave game costs lives, and a hurt in a bonus round ends it.
        newGame(1);
        // A wave game starts with 2 lives: the first hurt leaves 1 and queues scene -6, and the
        // second leaves 0 and queues game over.
        GameScreen.hurtPlayer();
        assertEquals(1, GameScreen.lives);
        assertEquals(-6, GameScreen.queuedSceneId);
        clearPending();
        GameScreen.hurtPlayer();
        assertEquals(0, GameScreen.lives);
        assertEquals(-9, GameScreen.queuedSceneId);
        clearPending();
        GameScreen.bonusMode = true;
        GameScreen.lives = 3;
        GameScreen.hurtPlayer();
        assertEquals(3, GameScreen.lives);
        // In a bonus round no life is lost; the hurt queues scene -7.
        assertEquals(-7, GameScreen.queuedSceneId);
        GameScreen.bonusMode = false;
    }

    /**
     * The place a game over gives score in the timed game's table, or -128.
     */
    private static int rank(final int score)
    {
        clearPending();
        GameScreen.score = score;
        GameScreen.sceneId = -9;
        GameScreen.sceneTimer = 0;
        // With sceneTimer at 0, one tick of the game-over scene decides the rank and queues the
        // name entry, scene 4, for a ranked score, or the menu, scene 2, for none.
        GameScreen.tickGame(System.currentTimeMillis());
        assertEquals(GameScreen.hiscoreRank == -128 ? 2 : 4, GameScreen.queuedSceneId);
        return GameScreen.hiscoreRank;
    }

    @Test
    public void highScoreInsert()
    {
        newGame(0);
        // A stored table of 1000 down to 100 points; the first save stores the default one.
        GameScreen.hiscoreRank = -128;
        GameScreen.saveHiscores();
        for (int entry = 0; entry < 10; ++entry)
        {
            GameScreen.arr_iHiscoreScores[0][entry] = 1000 - 100 * entry;
        }
        GameScreen.saveHiscores();
        // 90 and 100 get no rank, since a score must be over 100 to enter. 1000 ties the top entry
        // and takes rank 0, and 750 goes in ahead of 700 at rank 3.
        assertEquals(-128, rank(90));
        assertEquals(-128, rank(100));
        assertEquals(0, rank(1000));
        assertEquals(3, rank(750));
        // The name entry's result goes in at rank 3; the rest move down and the last drops out.
        GameScreen.hiscoreTab = 0;
        // As the assertions read it, the insert takes the difficulty from difficultyLevel, the
        // name length from menuState[7] and the name from arr_byNameEntry, padded here to 6 bytes,
        // at hiscoreRank, which rank(750) left at 3.
        GameScreen.difficultyLevel = 2;
        GameScreen.menuState = new short[17];
        GameScreen.menuState[7] = 3;
        GameScreen.arr_byNameEntry = Arrays.copyOf(GameScreen.toByteString("Ann"), 6);
        GameScreen.saveHiscores();
        // The rank stays for the table that follows; leaving that table clears it.
        assertEquals(3, GameScreen.hiscoreRank);
        // Resetting before loading makes the checks read what was stored and not what is left in
        // memory.
        GameScreen.resetHiscores();
        GameScreen.loadHiscores();
        final int[] scores = GameScreen.arr_iHiscoreScores[0];
        // The old 100 dropped off the end when 750 was inserted.
        assertArrayEquals(new int[]{1000, 900, 800, 750, 700, 600, 500, 400, 300, 200}, scores);
        final short[] index = GameScreen.arr_shHiscoreNameOfs[0];
        for (int entry = 0; entry < 10; ++entry)
        {
            final byte[] name = entry == 3 ? GameScreen.toByteString("Ann") : GameScreen.getTextBytes(50);
            assertArrayEquals(name, Arrays.copyOfRange(GameScreen.arr_byHiscoreNames[0], index[entry], index[entry + 1]));
            // Only the inserted row carries difficulty 2; the others keep 0.
            assertEquals(entry == 3 ? 2 : 0, GameScreen.arr_byHiscoreDifficulty[0][entry]);
        }
        // The other mode's table is untouched.
        assertEquals(0, GameScreen.arr_iHiscoreScores[1][0]);
    }

    @Test
    public void saveAndLoadGame()
    {
        newGame(1);
        GameScreen.score = 1234;
        GameScreen.lives = 4;
        GameScreen.wave = 5;
        GameScreen.timeLeft = 42;
        GameScreen.targetScore = 77;
        GameScreen.powerupTimers[3] = 7;
        GameScreen.targetQueue.addElement(new Integer(5));
        // Each object's arrays are cloned, so the copies stay as they were when newGame and
        // resumeGame below change the live arrays.
        final int count = GameScreen.objectCount;
        final int[][] positions = new int[count][];
        final short[][] animations = new short[count][];
        final byte[][] states = new byte[count][];
        for (int i = 0; i < count; ++i)
        {
            positions[i] = GameScreen.objPos[i].clone();
            animations[i] = GameScreen.objAnim[i].clone();
            states[i] = GameScreen.objState[i].clone();
        }
        GameScreen.saveGame();
        // A new timed game overwrites every field, the mode included, so each value checked below
        // must come from the save.
        newGame(0);
        GameScreen.resumeGame();
        assertEquals(1, GameScreen.gameMode);
        assertEquals(1234, GameScreen.score);
        assertEquals(4, GameScreen.lives);
        assertEquals(5, GameScreen.wave);
        assertEquals(42, GameScreen.timeLeft);
        assertEquals(77, GameScreen.targetScore);
        assertEquals(7, GameScreen.powerupTimers[3]);
        assertEquals(Arrays.asList(new Integer(5)), GameScreen.targetQueue);
        assertEquals(count, GameScreen.objectCount);
        for (int i = 0; i < count; ++i)
        {
            assertArrayEquals(positions[i], GameScreen.objPos[i]);
            assertArrayEquals(animations[i], GameScreen.objAnim[i]);
            assertArrayEquals(states[i], GameScreen.objState[i]);
        }
        // The timed game stores no lives or wave.
        newGame(0);
        GameScreen.lives = 9;
        GameScreen.saveGame();
        GameScreen.lives = 1;
        GameScreen.resumeGame();
        assertEquals(0, GameScreen.gameMode);
        // Lives went from 9 to 1 after the save, and resumeGame left them at 1, so a timed save
        // holds no lives.
        assertEquals(1, GameScreen.lives);
    }

    @Test
    public void textBoxWrapAndScroll()
    {
        // The assertions read the result as: box[17] is the index of the first line triple (start,
        // stop, width), box[1] the line count, box[3] the line height, box[4] the visible lines,
        // box[9] the scroll and box[10] the largest scroll.
        final int[] box = GameScreen.measureAndWrap(4, GameScreen.arr_iListRect, 17, 3692969, true);
        // The end of text 4 is its offset in arr_byText plus its length.
        final int end = GameScreen.arr_shText[4] + GameScreen.getTextLength(4);
        int icons = 0;
        for (int line = box[17]; line < box.length; line += 3)
        {
            final int start = box[line];
            final int stop = box[line + 1];
            // A start of -128 marks an icon row, and stop >> 8 holds the icon's number.
            if (start == -128)
            {
                // Two rows for each 12 px icon, in the order of the text.
                assertEquals(icons / 2, stop >> 8);
                ++icons;
                continue;
            }
            // Lines fit the 150 px inside the margins and break only between words.
            assertTrue(box[line + 2] <= 150);
            assertEquals(GameScreen.measureBytes(0, GameScreen.arr_byText, start, stop), box[line + 2]);
            // A line may end only at the end of the text, before a negative byte or before a '%'.
            assertTrue(stop == end || GameScreen.arr_byText[stop] < 0 || GameScreen.arr_byText[stop] == GameScreen.toByteString("%")[0]);
        }
        assertEquals(24, icons);
        // The largest scroll is the lines that do not fit times the line height, so the last page
        // ends on the last line.
        assertEquals((box[1] - box[4]) * box[3], box[10]);
        // Down scrolls a page at a time up to the end, and up a page back.
        final int page = box[3] * box[4];
        int expected = 0;
        for (int step = 0; step < 6; ++step)
        {
            // Each down press adds one page, and the scroll is clamped at box[10] once it gets
            // there.
            expected = Math.min(expected + page, box[10]);
            scroll(box, 10);
            assertEquals(expected, box[9]);
        }
        // Direction 4 is up, and one press moves the scroll back by a page from the end.
        scroll(box, 4);
        assertEquals(box[10] - page, box[9]);
        // A short text spreads its lines over the box and does not scroll.
        final int[] about = GameScreen.measureAndWrap(37, GameScreen.arr_iListRect, 17, -128, true);
        // The line count equals the visible lines and the largest scroll is 0, so a down press
        // leaves the scroll at 0.
        assertEquals(about[1], about[4]);
        assertEquals(0, about[10]);
        scroll(about, 10);
        assertEquals(0, about[9]);
        assertFalse(box[1] <= box[4]);
    }

    /**
     * Holds a direction for one frame of the box, then lets the scroll run out.
     */
    private static void scroll(final int[] box, final int direction)
    {
        // Zeroing repeatCount makes the key count as a fresh press; the second call with no key
        // lets the scroll finish moving.
        GameScreen.repeatCount = 0;
        GameScreen.keyMask = 1 << direction;
        GameScreen.scrollTextBox(box);
        GameScreen.keyMask = 0;
        GameScreen.scrollTextBox(box);
    }
}
