/*
 * Opens settings, menu item 8, cycles the difficulty and the sound and vibration switches with
 * select, and checks that each label in arr_byLabel[3] is rebuilt from its new value. Leaving
 * writes SETTINGSSF as two ints and then two booleans, which the test reads back through a
 * DataInputStream. loadSettings then puts the same values back over changed fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Select cycles the highlighted setting; leaving saves SETTINGSSF, and the next start
 * reads it back.
 */
public class SettingsTest
{
    @Test
    public void cycleSaveAndReadBack() throws Exception
    {
        GameHarness.start();
        GameHarness.openMenuItem(8);
        // Odd entries hold the values: 1 the difficulty, 3 the sound and 5 the vibration.
        final byte[][] labels = GameScreen.arr_byLabel[3];
        assertArrayEquals(GameScreen.getTextBytes(40), labels[1]);
        GameHarness.hold(GameHarness.FIRE, "the difficulty to change", () -> GameScreen.difficulty == 2);
        assertArrayEquals(GameScreen.getTextBytes(41), labels[1]);
        // Select goes from 1 to 2 and then wraps to 0, so the difficulty has three values.
        GameHarness.hold(GameHarness.FIRE, "the difficulty to wrap", () -> GameScreen.difficulty == 0);
        GameHarness.hold(GameHarness.DOWN, "the sound row", () -> GameScreen.arr_shMenuData[3][1] == 1);
        GameHarness.hold(GameHarness.FIRE, "the sound to go off", () -> !GameScreen.isSoundOn());
        assertArrayEquals(GameScreen.getTextBytes(43), labels[3]);
        GameHarness.hold(GameHarness.DOWN, "the vibration row", () -> GameScreen.arr_shMenuData[3][1] == 2);
        GameHarness.hold(GameHarness.FIRE, "the vibration to go off", () -> !GameScreen.isVibrateOn());
        assertArrayEquals(GameScreen.getTextBytes(43), GameScreen.arr_byLabel[3][5]);
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        final DataInputStream stored = new DataInputStream(new ByteArrayInputStream(GameHarness.record("SETTINGSSF")));
        // The first int is the difficulty, now 0.
        assertEquals(0, stored.readInt());
        assertEquals(1, stored.readInt());
        assertFalse(stored.readBoolean());
        assertFalse(stored.readBoolean());
        // The labels were rebuilt from the new values.
        assertArrayEquals(GameScreen.getTextBytes(39), GameScreen.arr_byLabel[3][1]);
        // Loader stage 8 of the next start reads them back.
        GameScreen.difficulty = 1;
        // The fields are changed first, so the checks can only pass if loadSettings read them from
        // the record.
        GameScreen.setSoundOn(true);
        GameScreen.setVibrateOn(true);
        GameScreen.loadSettings();
        assertEquals(0, GameScreen.difficulty);
        assertFalse(GameScreen.isSoundOn());
        assertFalse(GameScreen.isVibrateOn());
    }
}
