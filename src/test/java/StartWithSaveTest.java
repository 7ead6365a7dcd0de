import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 1 with a saved game: the settings a session stored on leaving with a saved game bring up
 * the menu with Continue at the next start.
 */
public class StartWithSaveTest
{
    @Test
    public void storedSessionStartsAtContinue() throws Exception
    {
        GameHarness.launch();
        GameHarness.waitFor("the splash", () -> GameScreen.loadStage == 0);
        // SETTINGSSF as saveSettings writes it: difficulty, menu, sound, vibration.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(0);
        out.writeBoolean(true);
        out.writeBoolean(true);
        final RecordStore store = RecordStore.openRecordStore("SETTINGSSF", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        GameHarness.start();
        assertEquals(0, GameScreen.selectedMenu);
        assertArrayEquals(GameScreen.getTextBytes(5), GameScreen.arr_byLabel[0][0]);
    }
}
