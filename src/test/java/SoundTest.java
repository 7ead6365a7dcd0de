/*
 * Wraps the emulator's device in a dynamic proxy that records every vibrate argument and passes
 * each call on, then reads GameScreen's private playersMidi array by reflection to watch each
 * JSR-135 player's state. A menu slide must start player 1 and vibrate for 100 ms. With sound off,
 * player 1 stays REALIZED and no sound is pending, while vibration still happens. With vibration
 * off nothing vibrates, and starting mode 0 starts player 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sounds play on their events through JSR-135 players, and vibration goes through
 * Display.vibrate; each follows its setting.
 */
public class SoundTest
{
    @Test
    public void soundsAndVibrationFollowSettings() throws Exception
    {
        GameHarness.start();
        // The host's device, recording each vibration it is asked for.
        final List<Object> vibrations = new Vector<Object>();
        final Device device = DeviceFactory.getDevice();
        final InvocationHandler recorder = (proxy, method, args) ->
        {
            if (method.getName().equals("vibrate"))
            {
                vibrations.add(args[0]);
            }
            // Every call, vibrate included, still reaches the real device, so the emulator behaves
            // as before.
            return method.invoke(device, args);
        };
        // Only the Device interface is proxied, which the cast relies on, and the proxy is in
        // place before the first key so that no vibration is missed.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, recorder));
        final Field field = GameScreen.class.getDeclaredField("playersMidi");
        field.setAccessible(true);
        final Player[] players = (Player[]) field.get(null);
        for (final Player player : players)
        {
            // By the time start returns, every player exists.
            assertNotNull(player);
        }
        // A menu move plays sound 1 on the sound thread and vibrates 100 ms.
        GameHarness.hold(GameHarness.RIGHT, "the label to slide", () -> GameScreen.moveDelta != 0);
        GameHarness.waitFor("sound 1", () -> players[1].getState() == Player.STARTED);
        assertTrue(vibrations.contains(100));
        GameHarness.openMenuItem(8);
        GameHarness.hold(GameHarness.DOWN, "the sound row", () -> GameScreen.arr_shMenuData[3][1] == 1);
        GameHarness.hold(GameHarness.FIRE, "the sound to go off", () -> !GameScreen.isSoundOn());
        // With sound off, player 1 is back to REALIZED and not STARTED.
        assertEquals(Player.REALIZED, players[1].getState());
        vibrations.clear();
        GameHarness.hold(GameHarness.DOWN, "the vibration row", () -> GameScreen.arr_shMenuData[3][1] == 2);
        assertEquals(Player.REALIZED, players[1].getState());
        // A pendingSound of -1 shows that with sound off the move queued nothing for the sound
        // thread.
        assertEquals(-1, GameScreen.pendingSound);
        // The row move still vibrates, since only sound is off.
        assertTrue(vibrations.contains(100));
        GameHarness.hold(GameHarness.FIRE, "the vibration to go off", () -> !GameScreen.isVibrateOn());
        vibrations.clear();
        GameHarness.hold(GameHarness.UP, "the sound row", () -> GameScreen.arr_shMenuData[3][1] == 1);
        GameHarness.hold(GameHarness.FIRE, "the sound to go on", () -> GameScreen.isSoundOn());
        // With vibration off, neither the move nor the select reached vibrate.
        assertTrue(vibrations.isEmpty());
        // Starting a game plays sound 3 at once.
        GameHarness.hold(GameHarness.SOFT_RIGHT, "the main menu", () -> GameScreen.sceneId == 2);
        GameHarness.openMenuItem(6);
        GameHarness.hold(GameHarness.FIRE, "the intro", () -> GameScreen.sceneId == -1);
        assertEquals(Player.STARTED, players[3].getState());
        assertTrue(vibrations.isEmpty());
    }
}
