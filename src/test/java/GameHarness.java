/*
 * Launches the Midlet in MicroEmulator without a window and memory record stores, then drives it
 * from the test thread while the game's frame thread runs. Tests read and write GameScreen's
 * static fields directly and keep in step by polling: waitFor checks a condition every 5 ms for up
 * to 20 seconds, and frames counts changes of lastPaintTime. Keys go through the host display, and
 * the play helpers move objects in objPos at each poll to keep the player clear or bring an object
 * onto it. start must run before any other helper, and stopFrames ends the game.
 */
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game's MIDlet headless in MicroEmulator, as the host starts it, and drives it with
 * the key codes of the emulator's default device. The game's state is static, so each test class
 * runs in a JVM of its own.
 */
public final class GameHarness
{
    /**
     * Negative codes of the default device's direction, fire and soft keys; STAR is the character
     * code of the star key.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int STAR = 42;
    /**
     * Longest wait of one waitFor, in milliseconds.
     */
    public static final long TIMEOUT = 20000L;

    /**
     * A state of the game to wait for.
     */
    public interface Condition
    {
        boolean holds() throws Exception;
    }

    private GameHarness()
    {
    }

    /**
     * Starts the MIDlet, unless it runs already, without waiting for the loader.
     */
    public static void launch()
    {
        // A second start in the same JVM reuses the running MIDlet.
        if (Midlet.getInstance() == null)
        {
            // The system class loader means the MIDlet runs the same GameScreen class whose static
            // fields the tests read.
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Midlet"});
        }
    }

    /**
     * Starts the MIDlet and waits for the main menu.
     */
    public static void start()
    {
        launch();
        // Main menu means scene 2 with state 0.
        waitFor("the main menu", () -> GameScreen.sceneId == 2 && GameScreen.currentState == 0);
    }

    public static void waitFor(final String what, final Condition condition)
    {
        final long end = System.currentTimeMillis() + TIMEOUT;
        try
        {
            // A timeout's AssertionError is an Error, not an Exception, so it passes the catch
            // unchanged; only exceptions from the condition or the sleep are wrapped.
            while (!condition.holds())
            {
                if (System.currentTimeMillis() > end)
                {
                    fail("Timed out waiting for " + what + " (scene " + GameScreen.sceneId + ", state " + GameScreen.currentState + ")");
                }
                Thread.sleep(5L);
            }
        }
        catch (final Exception e)
        {
            throw new AssertionError("Failed waiting for " + what, e);
        }
    }

    /**
     * Waits until n more frames have ended, or the frame loop has been told to stop.
     */
    public static void frames(final int n)
    {
        for (int i = 0; i < n; ++i)
        {
            final long last = GameScreen.lastPaintTime;
            // A frame is counted when lastPaintTime changes; an exit request also ends the wait,
            // so waiting after the loop stops does not time out.
            waitFor("a frame", () -> GameScreen.lastPaintTime != last || Midlet.exitRequested);
        }
    }

    /**
     * The host's display of the MIDlet, or null once the MIDlet is destroyed.
     */
    public static DisplayAccess display()
    {
        final MIDletContext context = MIDletBridge.getMIDletContext(Midlet.getInstance());
        // The context is gone once the MIDlet is destroyed, which is how callers detect the end.
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    public static void press(final int key)
    {
        display().keyPressed(key);
    }

    public static void release(final int key)
    {
        // A held key can end the MIDlet, as the left soft key does on the report screen, so there
        // may be no display to release to.
        if (display() != null)
        {
            display().keyReleased(key);
        }
    }

    /**
     * Holds key until the condition holds, so that a frame has seen it, then lets it go and waits
     * until the next frame has drawn the result, as a user would before the next key.
     */
    public static void hold(final int key, final String what, final Condition condition)
    {
        press(key);
        waitFor(what, condition);
        release(key);
        frames(2);
    }

    /**
     * Presses and releases key with two frames between.
     */
    public static void tap(final int key)
    {
        // Without a condition, two frames stand in for the frame seeing the key held down.
        press(key);
        frames(2);
        release(key);
        frames(1);
    }

    /**
     * Slides the main menu to the item labelled with text textId and opens it.
     */
    public static void openMenuItem(final int textId)
    {
        // Labels come in pairs: entry 2k is item k's text id and entry 2k + 1 the scene it opens.
        // An id not in the menu runs the index off the array and throws.
        final byte[] labels = GameScreen.arr_byMenuItems[GameScreen.selectedMenu];
        int item = 0;
        while (labels[item << 1] != textId)
        {
            ++item;
        }
        final short[] data = GameScreen.arr_shMenuData[GameScreen.selectedMenu];
        // data[1] is the selected item. Each step holds RIGHT until a slide starts, then waits
        // until it has settled on a new item.
        while (data[1] != item)
        {
            final int from = data[1];
            hold(RIGHT, "the label to slide", () -> GameScreen.moveDelta != 0);
            waitFor("the next item", () -> GameScreen.moveDelta == 0 && data[1] != from);
        }
        final int target = labels[(item << 1) + 1];
        hold(FIRE, "scene " + target, () -> GameScreen.sceneId == target);
    }

    /**
     * Starts a new game of the mode from the main menu and waits until the player can be hit.
     */
    public static void startGame(final int mode)
    {
        // Item 6 opens the mode choice, where DOWN selects the second mode and FIRE starts the
        // intro, scene -1.
        openMenuItem(6);
        if (mode == 1)
        {
            hold(DOWN, "the second mode", () -> GameScreen.arr_shMenuData[2][1] == 1);
        }
        hold(FIRE, "the intro", () -> GameScreen.sceneId == -1);
        // Play is scene -3; the wait also needs the player's state byte 1 to differ from 1, the
        // point at which the player can be hit.
        waitFor("play", () -> GameScreen.sceneId == -3 && GameScreen.objState[0][1] != 1);
    }

    /**
     * Slot of a fish of a type from first to last, or -1.
     */
    public static int findFish(final int first, final int last)
    {
        // Searches from slot 3, past the player, helper and crate, and skips type 5 even inside
        // the range.
        for (int i = 3; i < GameScreen.objectCount; ++i)
        {
            final int type = GameScreen.objState[i][0];
            if (first <= type && type <= last && type != 5)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Slot of the smallest fish of types 0 to 4.
     */
    public static int smallestFish()
    {
        // Types are tried from 0 up, so the first type present wins and its lowest slot is
        // returned.
        for (int type = 0; type < 5; ++type)
        {
            final int slot = findFish(type, type);
            if (slot >= 0)
            {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Moves every object but the helper and slot that is near the player to the far side of the
     * world, so that nothing else can touch it.
     */
    public static void clearWay(final int slot)
    {
        final int[] player = GameScreen.objPos[0];
        for (int i = 2; i < GameScreen.objectCount; ++i)
        {
            final int[] pos = GameScreen.objPos[i];
            // The world wraps at 1232 pixels, so a distance under 120 or over 1112 (1232 - 120) is
            // near in either direction. The loop starts at 2, so the player and helper stay, and
            // so does the crate only when it is slot.
            if (i != slot && (Math.abs(pos[4] - player[4]) < 120 || Math.abs(pos[4] - player[4]) > 1112))
            {
                // Moves the object to the point opposite the player: a player at x 100 sends it to
                // 716. Only x changes, in pixels and in the shifted form.
                pos[4] = (player[4] + 616) % 1232;
                pos[0] = pos[4] << 12;
            }
        }
    }

    /**
     * Waits in play until the condition holds, with the way cleared at each poll.
     */
    public static void play(final String what, final Condition condition)
    {
        // -1 matches no slot, so every nearby object is cleared.
        playBeside(-1, what, condition);
    }

    /**
     * Waits in play until the condition holds, with the way cleared of all but object slot at
     * each poll.
     */
    public static void playBeside(final int slot, final String what, final Condition condition)
    {
        waitFor(what, () ->
        {
            // Clearing happens before every check, since the frame thread keeps moving objects
            // between polls.
            clearWay(slot);
            return condition.holds();
        });
    }

    /**
     * Waits in play until the condition holds, moving object slot onto the player at each poll.
     */
    public static void touch(final int slot, final String what, final Condition condition)
    {
        playBeside(slot, what, () ->
        {
            final int[] pos = GameScreen.objPos[slot];
            final int[] player = GameScreen.objPos[0];
            // clearWay leaves slot alone, then the slot takes the player's position in both forms,
            // so it overlaps the player at every poll.
            pos[0] = player[0];
            pos[1] = player[1];
            pos[4] = player[4];
            pos[5] = player[5];
            return condition.holds();
        });
    }

    /**
     * The colour of a pixel of the emulator's screen, as RGB.
     */
    public static int pixel(final int x, final int y)
    {
        final int[] argb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(argb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return argb[0] & 0xFFFFFF;
    }

    public static byte[] record(final String store) throws Exception
    {
        // With false the store must already exist or this throws; record 1 is the first record
        // added. The store is closed even when reading fails.
        final RecordStore open = RecordStore.openRecordStore(store, false);
        try
        {
            return open.getRecord(1);
        }
        finally
        {
            open.closeRecordStore();
        }
    }

    /**
     * Ends the frame loop the way the Exit item does, and waits until the MIDlet is destroyed,
     * which the frame thread does last. The static state stays, so the rules can then be called
     * one at a time.
     */
    public static void stopFrames()
    {
        Midlet.requestExit();
        waitFor("the MIDlet to be destroyed", () -> display() == null);
    }
}
