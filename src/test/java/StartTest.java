/*
 * Launches the MIDlet from scratch and watches the splash, the loader and the first main menu. The
 * waitFor poll logs each new loadStage value and the time stage 1 began. The checks afterwards can
 * then prove that the stages ran from 0 to 16 in order, that the splash lasted about 3 s and that
 * the loader took about one stage a frame. Last, readBytes must fill an array from a stream that
 * returns at most two bytes a read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The splash for 3 s, the loading bar through stages 1 to 16, then the main menu.
 */
public class StartTest
{
    @Test
    public void splashThenLoaderThenMainMenu() throws Exception
    {
        GameHarness.launch();
        // dirtyScreen false shows the splash has been painted before its pixel is read.
        GameHarness.waitFor("the splash", () -> GameScreen.loadStage == 0 && !GameScreen.dirtyScreen);
        final long splash = System.currentTimeMillis();
        assertEquals(0x203a70, GameHarness.pixel(88, 100));
        final List<Integer> stages = new ArrayList<Integer>();
        stages.add(0);
        final long[] firstStage = new long[1];
        GameHarness.waitFor("the main menu", () ->
        {
            final int stage = GameScreen.loadStage;
            // Only changes are logged, so a stage seen over several polls is listed once.
            if (stage != stages.get(stages.size() - 1))
            {
                stages.add(stage);
                if (stage == 1)
                {
                    firstStage[0] = System.currentTimeMillis();
                }
            }
            return GameScreen.sceneId == 2 && GameScreen.currentState == 0;
        });
        // The splash time is taken once the splash is painted, which is after it began, so the
        // bound is 2.5 s rather than 3 s.
        assertTrue("the splash shows for 3 s", firstStage[0] - splash >= 2500L);
        // At about 20 frames a second the 15 stages after the first take 750 ms.
        assertTrue("one stage a frame at a phone's pace", System.currentTimeMillis() - firstStage[0] >= 700L);
        for (int i = 0; i <= 16; ++i)
        {
            assertEquals(i, (int) stages.get(i));
        }
        // Without a saved game the menu without Continue shows, at New game.
        assertEquals(1, GameScreen.selectedMenu);
        assertEquals(0, GameScreen.arr_shMenuData[1][1]);
        assertArrayEquals(GameScreen.getTextBytes(6), GameScreen.arr_byLabel[1][0]);
        assertEquals(0x2e6b8f, GameHarness.pixel(5, 5));
        // A stream may give fewer bytes than asked in one read, as a phone's jar stream does, and
        // the loader's reads still fill the whole array.
        final byte[] data = {1, 2, 3, 4, 5};
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data)
        {
            @Override
            public synchronized int read(final byte[] b, final int off, final int len)
            {
                // Capping each read at 2 bytes makes 5 bytes take three reads, of 2, 2 and 1,
                // which readBytes must loop over.
                return super.read(b, off, Math.min(len, 2));
            }
        });
        assertArrayEquals(data, GameScreen.readBytes(stream, 5));
    }
}
