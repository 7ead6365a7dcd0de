import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that runs the whole program: loading, menu scenes, gameplay, record stores
 * and sound. All state is static, and paint() is the frame loop driven by run().
 */
public final class GameScreen extends Canvas implements Runnable
{
    // Per animation set: slow speed, fast speed, frame delay, frame count.
    public static final int[] arr_iStepTable = new int[]{4096, 30720, 7, 3, 6144, 18432, 7, 3, 6144, 18432, 10, 3, 6144, 18432, 7, 4, 0, 2, 4, 3, 0, 2, 4, 4};
    /**
     * Created lazily by getInstance. The constructor starts the frame thread, so the first call
     * also starts the game.
     */
    private static GameScreen inst = null;
    /**
     * Last step reached inside paint and its callees. reportError includes it so an exception can
     * be placed within the frame.
     */
    public static int paintStep = -1;
    public static long lastTickTime = Long.MIN_VALUE;
    public static long frameStartTime = Long.MIN_VALUE;
    /**
     * Compared with the current paint time to detect a gap of more than 3 s between paints.
     */
    public static long lastPaintTime = Long.MIN_VALUE;
    public static long currentTime = Long.MIN_VALUE;
    /**
     * Seconds left in the current gameplay scene. paint counts it down once per second, and
     * tickGame acts when it reaches 0.
     */
    public static int sceneTimer = Integer.MIN_VALUE;
    /**
     * Negative ids are gameplay scenes, 0 is the loader and positive ids are menu scenes. It
     * starts at 8 so the constructor's queueScene(0) goes through executeAction like any other
     * switch.
     */
    public static int sceneId = 8;
    public static int lastSceneId = 8;
    /**
     * -128 means no switch is queued. queueScene ignores new requests while one is pending.
     */
    public static int queuedSceneId = -128;
    /**
     * Everything is drawn into this 176x204 buffer and copied to the screen with one drawImage.
     */
    public static Image backBuffer = Image.createImage(176, 204);
    public static Graphics backGraphics = backBuffer.getGraphics();
    /**
     * While set, drawGame draws nothing and paint repeats its loop instead of returning.
     */
    public static boolean needRedraw = false;
    // Bit (target scene + 9) set means leaving this scene for that one asks for confirmation.
    public static final int[] arr_iConfirmMask = new int[]{10240, 384, 384, 0, 0, 0, 2048, 0, 0, 0, 256, 184576, 0, 4096, 2048, 0, 0, 0};
    /**
     * The first paint only decrements this and returns.
     */
    public static int skipFrames = 1;
    /**
     * 0 runs scenes, 1 shows the action overlay and 2 shows the error screen. Changes go through
     * pendingState, which is applied at the top of the paint loop.
     */
    public static int currentState = -128;
    public static int pendingState = -128;
    /**
     * Cleared while paint's body runs and flipped back in its finally block, so a paint entered
     * while it is false skips the update.
     */
    public static boolean toggleFlag = true;
    public static byte[][] arr_byDebugText = null;
    /**
     * Set on release. paint's finally then clears all of keyMask, so held bits last only until the
     * frame after a release.
     */
    public static boolean keyReleasedFlag = false;
    /**
     * Bit i is set while a key bound to action index i is held. Index 15 collects keys with no
     * binding.
     */
    public static int keyMask = 0;
    /**
     * Low nibbles of recent key codes 48..63, four bits per key, so the int holds the last eight.
     */
    public static int keyBuffer = 0;
    /**
     * Counts frames with a direction held. Menus use it to shorten repeated moves.
     */
    public static int repeatCount = 0;
    /**
     * Three key codes per action index for 15 indices, read from keys.res. Codes are stored as
     * positive values.
     */
    public static byte[] keyMap = new byte[45];
    /**
     * Compared with keyBuffer under the mask of the same index. A match calls applyCheat with
     * that index.
     */
    private static final int[] arr_iCheatCodes = new int[]{87569799, 70800435, 4680071, 36930659, 70809734, 4744313, 3617683, 148563, 468595, 122255202, 73627714};
    /**
     * -1 compares eight nibbles, 268435455 compares seven and 16777215 compares six.
     */
    private static final int[] arr_iCheatMasks = new int[]{-1, -1, 268435455, -1, -1, 268435455, 268435455, 16777215, 16777215, -1, -1};
    /**
     * dirtyScreen means the back buffer must be copied to the screen. dirtyBuffer also asks for
     * the static background of the current view. markRedraw sets both.
     */
    public static boolean dirtyScreen = true;
    public static boolean dirtyBuffer = true;
    /**
     * Frames left in the current menu slide. The sign gives the direction, and the selection
     * changes when the magnitude reaches 1.
     */
    public static int moveDelta = 0;
    /**
     * measureAndWrap layout of the overlay message, or null when the pending action has no
     * message.
     */
    public static int[] actionBox = null;
    /**
     * [0] frames to show the box before the action may run (-128 means no box), [1] left label
     * text id, [2] right label text id, [3] action for the left key, [4] action for the right key
     * or the automatic action.
     */
    public static short[] actionParams = new short[5];
    /**
     * -128 means none. -1 flips pause through pendingPauseToggle, and 0 performs the queued scene
     * switch.
     */
    public static int pendingAction = -128;
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Indices 0..5 load from "/n.png" and higher ones from entries of pack 0. Loader stage 2
     * replaces the array with one sized for all character images.
     */
    public static Image[] images = new Image[2];
    /**
     * Returned for invalid indices so callers can always ask for a width and height.
     */
    public static final Image emptyImage = Image.createImage(1, 1);
    /**
     * For each character, arr_byCharImg is its image index, arr_shCharOfsX/Y are its top-left
     * inside that image and arr_shCharsW/H are its size.
     */
    public static short[] arr_shCharOfsX;
    public static short[] arr_shCharOfsY;
    public static byte[] arr_byCharImg;
    public static short[] arr_shCharsW;
    public static short[] arr_shCharsH;
    /**
     * Sprite set n lists its parts from arr_shSprIdx[n] until arr_shSprChar turns negative. Each
     * part is a character drawn at its arr_bySprOfsX/Y offset from the set's origin.
     */
    public static short[] arr_shSprIdx;
    public static short[] arr_shSprChar;
    public static byte[] arr_bySprOfsX;
    public static byte[] arr_bySprOfsY;
    /**
     * Screen rectangle. Every rect here is {left, top, right, bottom}, and width is right - left,
     * so the right and bottom edges are not drawn.
     */
    public static int[] arr_iFullRect = makeRect(0, 0, 176, 204);

    static
    {
        makeRect(0, 0, 176, 14);
        makeRect(0, 194, 176, 204);
    }

    public static int[] arr_iWindowRect = makeRect(0, 104, 176, 189);
    public static int[] arr_iMenuRect = makeRect(6, 20, 170, 104);
    public static int[] arr_iListRect = makeRect(6, 20, 170, 189);
    public static int[] arr_iGameRect = makeRect(0, 14, 176, 218);

    static
    {
        makeRect(0, 189, 88, 204);
        makeRect(88, 189, 176, 204);
    }

    /**
     * Per font and glyph: its x and y inside the font image, and its advance width.
     */
    public static byte[][] arr_byGlyphX = new byte[1][];
    public static byte[][] arr_byGlyphY = new byte[1][];
    public static byte[][] arr_byGlyphAdv = new byte[1][];
    public static byte[] arr_byFontAscent = new byte[1];
    public static byte[] arr_byFontDescent = new byte[1];
    public static byte[] arr_byFontLeading = new byte[1];
    /**
     * Maps a char to a glyph index, or to -1 for chars the font lacks. Only chars below 1106 can
     * be looked up.
     */
    public static final byte[] arr_byCharMap = new byte[1106];
    /**
     * arr_shText[n] is where text n starts in arr_byText. Text n ends where text n + 1 starts, and
     * the last text runs to the end of arr_byText.
     */
    public static short[] arr_shText;
    public static byte[] arr_byText;
    /**
     * Returned for an invalid text id.
     */
    public static final byte[] arr_byTextNA = new byte[]{-128};
    public static byte[][][] arr_byData = new byte[1][][];
    /**
     * Loader stage currently being run. nextLoadStage is applied at the next update, and -128
     * means none.
     */
    public static int loadStage = -128;
    public static int nextLoadStage = 0;
    private static boolean soundEnabled = true;
    /**
     * Sound waiting for soundLoop, or -1 for none.
     */
    public static int pendingSound = -1;
    /**
     * Sound whose vibration flushVibrate applies next. -1 gives the default of 100 ms.
     */
    public static int lastSound = -1;
    private static Player[] playersAmr = new Player[9];
    private static Player[] playersMidi = new Player[9];
    /**
     * Vibration length in ms for each sound. 0 means no vibration.
     */
    private static final short[] arr_shSndVibra = new short[]{200, 100, 300, 0, 250, 0, 0, 1000, 600};
    /**
     * true plays the sound at once on the calling thread. false leaves it in pendingSound for
     * soundLoop.
     */
    private static final boolean[] arr_boSndInstant = new boolean[]{false, false, false, true, true, false, true, true, true};
    private static boolean vibrateEnabled = true;
    /**
     * Text box of scenes 6 and 7.
     */
    public static int[] msgBox = null;
    /**
     * Scratch state per scene: the hiscore list layout in scene 3 and the name entry grid in scene
     * 4.
     */
    public static short[] menuState = null;
    /**
     * Name typed in scene 4, at most 6 glyphs. arr_byGlyphGrid is the glyph grid the player picks
     * from.
     */
    public static byte[] arr_byNameEntry = null;
    public static byte[] arr_byGlyphGrid = null;
    public static long lastKeyTime;
    /**
     * Six bytes per scene: title text, left and right soft-key labels, the scene for select, the
     * scene for back, and the menu id (-128 for none).
     */
    public static byte[] arr_bySceneMenuIds = null;
    /**
     * Per menu, even entries are label text ids and odd entries are the scenes the items lead to.
     */
    public static byte[][] arr_byMenuItems = null;
    /**
     * For each setting row, the text ids of its possible values.
     */
    public static byte[][] arr_bySettingValues = null;
    /**
     * Per menu, the drawn texts, with labels at even and values at odd indexes.
     */
    public static byte[][][] arr_byLabel = new byte[4][][];
    /**
     * Per menu: [0] columns, [1] selected item, [2] first visible row, [3] item count, [4] item
     * height, [5] visible rows, [6] top y, [7] row pitch, [8] scrollbar flag, [10] repaint flag.
     */
    public static short[][] arr_shMenuData = new short[4][];
    /**
     * 1 shows one item at a time, sliding sideways. 0 shows a vertical list.
     */
    public static final int[] arr_iMenuType = new int[]{1, 1, 0, 0};
    public static int[] arr_iLabelWRect;
    public static int[] arr_iLabelARect;
    public static int[] arr_iLabelDRect;
    public static int barWidth;
    public static boolean firstLayout = true;
    public static int sliderX;
    public static int sliderY;
    public static int sliderDir;
    public static int partnerType;
    public static int animFrame;
    public static int scrollX;
    public static int partnerSprite;
    public static int heroSprite;
    /**
     * Which game mode's table scene 3 shows.
     */
    public static int hiscoreTab = 1;
    /**
     * Per mode, ten names are packed into arr_byHiscoreNames. Name e spans offsets [e] to [e + 1]
     * here. arr_iHiscoreScores holds the scores and arr_byHiscoreDifficulty the difficulty each
     * one was reached at.
     */
    public static short[][] arr_shHiscoreNameOfs = new short[2][11];
    public static int[][] arr_iHiscoreScores = new int[2][10];
    public static byte[][] arr_byHiscoreNames = new byte[2][60];
    public static byte[][] arr_byHiscoreDifficulty = new byte[2][10];
    /**
     * Place reached by the last game, or -128 for none.
     */
    public static int hiscoreRank = -128;
    public static int difficulty = 1;
    public static int selectedMenu = 1;
    public static boolean settingsDirty = false;
    /**
     * timeTicksCur counts seconds of play, and timeTicksSeen catches up with it at the start of
     * the next tick. So timeTicksCur > timeTicksSeen holds for exactly one tick per second, and
     * per-second timers test it.
     */
    public static int timeTicksSeen;
    public static int timeTicksCur;
    /**
     * Time at which the last second was counted.
     */
    public static long lastSecondTime;
    /**
     * One bit per tick for the last eight ticks. A bit is set when an object was respawned in that
     * tick.
     */
    public static int hitHistory;
    /**
     * World x half the world away from the player. projectX unwraps other x values against it.
     */
    public static int wrapPivot;
    /**
     * Player x unwrapped against wrapPivot. Other x values are unwrapped the same way before they
     * are compared with it.
     */
    public static int playerX;
    /**
     * Screen x of the player.
     */
    public static int bgOffsetX;
    public static int score;
    /**
     * Points still needed for the next level, or points collected in bonus mode.
     */
    public static int targetScore;
    public static int levelTarget;
    public static int maxLevel;
    public static int timeLeft;
    public static int lives;
    /**
     * Level to apply at the next tick, or -128 for none. Menu scene 1 also uses it to pick the
     * hero sprite.
     */
    public static int pendingLevel;
    /**
     * Player action and its timer in seconds, applied at the next tick. -1 means none.
     */
    public static int pendingPlayerAction;
    public static int pendingPlayerTimer;
    /**
     * Crate state to apply at the next tick, or -1 for none.
     */
    public static int pendingBonusState;
    /**
     * Index of the object chasing the player, or -3 for none.
     */
    public static int chaserIndex;
    /**
     * Object the helper is heading for, or -2 for none.
     */
    public static int helperTarget;
    /**
     * Sprite sets to draw this frame, as {set, screen x, y, flags}, rebuilt every tick.
     */
    public static Vector visibleObjects;
    /**
     * Indexes of objects that are struggling. Nearby fish flee from them or hunt them.
     */
    public static Vector targetQueue;
    /**
     * For each object type, the first sprite set of its animation.
     */
    public static final short[] arr_shTypeSprite = new short[]{32, 39, 46, 53, 60, 19, 67, 74, 81, 88, 95, 102, 109, 116, 123, 130, 137, 22, 25, 28};
    /**
     * Bit 0 redraws the score, bit 1 the lives or the time.
     */
    private static byte hudDirtyFlags;
    /**
     * Added to powerupTimers when a powerup starts. Positive values are seconds; negative values
     * count up by one per drawn frame.
     */
    public static final byte[] powerupDurations = new byte[]{10, 20, 20, 30, 15, -16, -16, 15, -16, 0, -16, 15};
    /**
     * Seconds each gameplay scene lasts, indexed by -sceneId. 0 means the scene does not time out.
     */
    public static final byte[] arr_byModeTicks = new byte[]{0, 2, 2, 0, 2, 3, 2, 3, 3, 4};
    public static int gameMode = 0;
    public static int difficultyLevel = 1;
    public static int wave;
    /**
     * Set to flip pause at the next tick. -128 means none.
     */
    public static int pendingPauseToggle = -128;
    public static boolean paused = false;
    /**
     * The round was started from scratch rather than resumed.
     */
    public static boolean freshStart = false;
    public static boolean bonusMode = false;
    public static boolean needsSave = false;
    public static boolean discardSave = false;
    public static boolean needsReload = false;
    // Object 0 is the player, 1 the helper, 2 the bonus crate, the rest are fish.
    public static final int[][] objPos = new int[25][];
    /**
     * objPos entries: [0] and [1] are the position in 1/4096 px, [2] and [3] the speed per tick in
     * 1/4096 px, [4] and [5] the position in whole pixels, [6] and [7] a target, [8] and [9] half
     * sizes for collisions. objAnim: [0] row of arr_iStepTable, [1] sprite set shown (-128
     * hidden), [2] base sprite set, [3] frame, [4] ticks in frame.
     */
    public static final short[][] objAnim = new short[25][];
    /**
     * [0] is the type, which is the level for the player. [1] is the behaviour and [2] bit 0
     * mirrors the sprite. The player's array has 8 bytes, the crate's 4 and all others 3.
     */
    public static final byte[][] objState = new byte[25][];
    public static int objectCount = 0;
    /**
     * 30 triples of world x, y and character offset for background decorations.
     */
    public static final int[] arr_iStars = new int[90];
    /**
     * 15 droplets as x and y in 1/4096 px plus rising speed.
     */
    public static final int[] arr_iDroplets = new int[45];
    /**
     * One timer per powerup type; see powerupDurations.
     */
    public static final byte[] powerupTimers = new byte[12];
    /**
     * Lines shown centred during the gameplay scenes other than -3.
     */
    public static byte[][] arr_byScreenLines = null;
    /**
     * chaseReady allows one roll for a new chaser. chaseTimer counts seconds since the last chase
     * reset.
     */
    private static boolean chaseReady = false;
    private static int chaseTimer = 0;
    private static int debugChance = 0;
    private static int debugChaseResult;
    private static boolean debugMode = false;

    public static final GameScreen getInstance()
    {
        if (inst == null)
        {
            return inst = new GameScreen();
        }
        return inst;
    }

    /**
     * Forces a repaint and waits for it, then pauses 50 ms, over and over, until
     * Midlet.exitRequested becomes true.
     */
    public final void run()
    {
        while (!Midlet.exitRequested)
        {
            try
            {
                repaint();
                serviceRepaints();
                // About 20 frames a second, the pace the per-frame speeds are written for.
                Thread.sleep(50L);
            }
            catch (final Exception e)
            {
            }
        }
        Midlet.getInstance().destroyApp(false);
    }

    /**
     * Hiding runs the same handler as showing, so either event pauses a running game.
     */
    public final void hideNotify()
    {
        showNotify();
    }

    /**
     * Pauses a running game behind message 27, forces both text boxes and the screen to repaint,
     * and drops any held keys.
     */
    public final void showNotify()
    {
        System.out.println("showNotify");
        if (sceneId < 0 && !paused)
        {
            // Pauses only once. A second call while paused does not raise another overlay.
            paused = true;
            needRedraw = true;
            // Label 13 on the left key runs action -1, which unpauses through pendingPauseToggle.
            initAction((short) 27, (short) 13, (short) -128, (short) -1, (short) -128);
        }
        if (msgBox != null)
        {
            // Index 14 of a text box is its repaint flag.
            msgBox[14] = 1;
        }
        if (actionBox != null)
        {
            System.out.println("ActionText != null: " + actionBox != null);
            actionBox[14] = 1;
            System.out.println("ActionText[PTD_REPAINT] = " + actionBox[14]);
        }
        keyMask = 0;
        markRedraw();
    }

    /**
     * Queues a switch to scene. The request is ignored for -128 or while another switch is queued.
     * Bit (scene + 9) of arr_iConfirmMask[current + 9] decides whether message 49 is shown first;
     * either way action 0 then performs the switch.
     */
    public static final void queueScene(final int scene)
    {
        if (scene != -128 && queuedSceneId == -128)
        {
            queuedSceneId = scene;
            // For example, scene 2 gives bit 11, which is 2048.
            final int mask = 1 << queuedSceneId + 9;
            // With message 49 and no labels, initAction still sets pendingAction to 0 at once, so
            // the message stays up for one frame.
            initAction((arr_iConfirmMask[sceneId + 9] & mask) != 0 ? (short) 49 : (short) -128, (short) -128, (short) -128, (short) 0, (short) -128);
            markDirty();
        }
    }

    /**
     * Frame loop. It updates and draws the current state, then runs the loop again within the same
     * paint while a state change asks for it.
     */
    public final void paint(final Graphics g)
    {
        currentTime = System.currentTimeMillis();
        paintStep = 0;
        try
        {
            paintStep = 1;
            if (skipFrames > 0)
            {
                --skipFrames;
                return;
            }
            if (toggleFlag)
            {
                toggleFlag = !toggleFlag;
                while (true)
                {
                    paintStep = 2;
                    // A gap of more than 3 s between paints is treated like the canvas having been
                    // hidden, which pauses the game.
                    if (currentTime - lastPaintTime > 3000L)
                    {
                        hideNotify();
                    }
                    paintStep = 3;
                    // Read and cleared here, so a state set during this pass takes effect in the
                    // next pass.
                    final int nextState = pendingState;
                    pendingState = -128;
                    if (nextState >= 0)
                    {
                        currentState = nextState;
                        markRedraw();
                    }
                    switch (currentState)
                    {
                        case 0:
                            paintStep = 7;
                            // sceneTimer steps once per second of real time.
                            if (currentTime - lastTickTime > 1000L && sceneTimer > 0)
                            {
                                --sceneTimer;
                                lastTickTime = currentTime;
                            }
                            paintStep = 8;
                            if (sceneId < 0)
                            {
                                tickGame(currentTime);
                            }
                            else if (sceneId > 0)
                            {
                                updateScene(currentTime);
                            }
                            else
                            {
                                updateLoader(currentTime);
                            }
                            paintStep = 9;
                            if (dirtyScreen)
                            {
                                if (sceneId < 0)
                                {
                                    drawGame(backGraphics);
                                }
                                else if (sceneId > 0)
                                {
                                    drawScene(backGraphics);
                                }
                                else
                                {
                                    drawLoader(backGraphics);
                                }
                                g.drawImage(backBuffer, 0, 0, 0);
                                dirtyScreen = false;
                            }
                            paintStep = 10;
                            // Runs another pass without returning, for example after showNotify
                            // raised the pause overlay.
                            if (needRedraw)
                            {
                                continue;
                            }
                            return;
                        case 1:
                            paintStep = 4;
                            updateAction();
                            paintStep = 5;
                            // updateAction may have changed state through executeAction. The
                            // overlay is drawn only if it is still showing.
                            if (currentState == 1)
                            {
                                paintOverlay(backGraphics);
                            }
                            g.drawImage(backBuffer, 0, 0, 0);
                            paintStep = 6;
                            // With no message box the action has just run, so the loop runs again
                            // to show the new scene in this same paint.
                            if (actionParams[0] == -128)
                            {
                                paintStep = 61;
                                continue;
                            }
                            return;
                        case 2:
                        {
                            // Error screen showing the report text, with "Exit" at the left soft
                            // key.
                            final int[] fullRect = makeRect(0, 0, 176, 204);
                            final int[] innerRect = inflateRect(fullRect, -3, -3, null);
                            setClipRect(g, fullRect);
                            g.setColor(85);
                            g.fillRect(0, 0, 176, 204);
                            setClipRect(g, innerRect);
                            g.setColor(3692969);
                            g.fillRect(0, 0, 176, 204);
                            drawLines(g, 0, arr_byDebugText, 88, 102, 3, arr_iFullRect);
                            drawString(g, 0, "Exit", 0, 204, 36, arr_iFullRect);
                            return;
                        }
                        default:
                            continue;
                    }
                }
            }
        }
        catch (final Exception e)
        {
            reportError(e);
        }
        finally
        {
            // A release clears every held bit after the frame that saw it.
            if (keyReleasedFlag)
            {
                keyMask = 0;
            }
            lastPaintTime = currentTime;
            toggleFlag = !toggleFlag;
        }
    }

    /**
     * Shows ex together with the scene ids and paintStep on the error screen, starting from the
     * next paint pass.
     */
    public static final void reportError(final Exception ex)
    {
        final String string = ex.toString() + ", SID: " + sceneId + ", QSID: " + queuedSceneId + ", LSID: " + lastSceneId + ", P: " + paintStep;
        System.out.println(string);
        final Vector lines = splitLines(toByteString(string));
        arr_byDebugText = new byte[lines.size()][];
        for (int i = 0; i < arr_byDebugText.length; ++i)
        {
            arr_byDebugText[i] = (byte[]) lines.elementAt(i);
        }
        pendingState = 2;
    }

    public static final void markDirty()
    {
        dirtyScreen = true;
    }

    public static final void markRedraw()
    {
        dirtyBuffer = true;
        markDirty();
    }

    /**
     * True when key is one of the three codes bound to action index.
     */
    public static final boolean isKeyBound(final int key, final int index)
    {
        final int base = index * 3;
        return keyMap[base] == key || keyMap[base + 1] == key || keyMap[base + 2] == key;
    }

    public static final boolean isKeyDown(final int n)
    {
        return (keyMask & 1 << n) != 0;
    }

    /**
     * Returns the first action index bound to key, or 15 if none. Negative codes are matched by
     * their magnitude.
     */
    private static final int keyToIndex(final int key)
    {
        for (byte b = 0; b < 15; ++b)
        {
            if (isKeyBound(key < 0 ? -key : key, b))
            {
                return b;
            }
        }
        return 15;
    }

    public final void keyPressed(final int key)
    {
        final int n = keyToIndex(key);
        keyMask |= 1 << n;
        // 0x550 covers indexes 4, 6, 8 and 10, the four directions.
        if ((keyMask & 0x550) != 0)
        {
            repeatCount = 0;
        }
        switch (currentState)
        {
            case 0:
                // Key codes 48..63 are collected only in scene -3. Any other key resets the
                // buffer.
                if (sceneId == -3 && key >> 4 == 3)
                {
                    // Shifts in the low nibble, so the oldest key drops out after eight.
                    keyBuffer = (keyBuffer << 4) + (key & 0xF);
                    for (int i = 0; i < arr_iCheatCodes.length; ++i)
                    {
                        if ((keyBuffer & arr_iCheatMasks[i]) == arr_iCheatCodes[i])
                        {
                            // applyCheat returns true for every index it handles, so the first
                            // match ends the scan.
                            if (applyCheat(i))
                            {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // -1 sets every nibble, so earlier keys cannot complete a match.
                    keyBuffer = -1;
                }
                if (sceneId < 0)
                {
                    onDirectionPress(key, n);
                    break;
                }
                if (sceneId > 0)
                {
                    onMenuAction(key, n);
                }
                break;
            case 1:
                // Once an action is chosen, further keys are ignored until it runs.
                if (pendingAction == -128)
                {
                    // Index 0 takes the left label's action and index 1 the right label's. A key
                    // with no label shown does nothing.
                    if (n == 0 && actionParams[1] != -128)
                    {
                        pendingAction = actionParams[3];
                        break;
                    }
                    if (n == 1 && actionParams[2] != -128)
                    {
                        pendingAction = actionParams[4];
                    }
                }
                break;
            case 2:
                // On the error screen, index 0 calls Midlet.requestExit.
                if (isKeyDown(0))
                {
                    Midlet.requestExit();
                }
                break;
            default:
                break;
        }
        keyReleasedFlag = false;
        markDirty();
    }

    public final void keyReleased(final int key)
    {
        final int index = keyToIndex(key);
        keyMask &= ~(1 << index);
        if ((keyMask & 0x550) != 0)
        {
            repeatCount = 0;
        }
        switch (currentState)
        {
            case 0:
                if (sceneId < 0)
                {
                    onDirectionRelease(key, index);
                }
                break;
            default:
                break;
        }
        keyReleasedFlag = true;
        markDirty();
    }

    /**
     * The path is relative to the jar root.
     */
    public static final DataInputStream openResource(final String file)
    {
        return new DataInputStream(getInstance().getClass().getResourceAsStream("/" + file));
    }

    /**
     * Reads all n bytes, however many reads the stream takes, and returns the array.
     */
    public static final byte[] readBytes(final DataInputStream dataInputStream, final int n) throws Exception
    {
        final byte[] array = new byte[n];
        dataInputStream.readFully(array);
        return array;
    }

    public static final short[] readShorts(final DataInputStream dataInputStream, final int n) throws Exception
    {
        final short[] array = new short[n];
        for (int i = 0; i < n; ++i)
        {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    public static final int[] readInts(final DataInputStream dataInputStream, final int n) throws Exception
    {
        final int[] array = new int[n];
        for (int i = 0; i < n; ++i)
        {
            array[i] = dataInputStream.readInt();
        }
        return array;
    }

    /**
     * Runs pendingAction, then returns to state 0 and clears the action.
     */
    public static final void executeAction()
    {
        System.out.println("executeAction");
        switch (pendingAction)
        {
            case -1:
                // tickGame flips paused on its next call.
                pendingPauseToggle = 1;
                needRedraw = false;
                break;
            case 0:
            {
                final int nextScene;
                if ((nextScene = queuedSceneId) != -128)
                {
                    queuedSceneId = -128;
                    paintStep = 43;
                    // Leave handlers run while sceneId still names the old scene, and enter
                    // handlers run after it names the new one.
                    if (sceneId > 0)
                    {
                        leaveScene();
                    }
                    else if (sceneId < 0)
                    {
                        leaveGame();
                    }
                    lastSceneId = sceneId;
                    sceneId = nextScene;
                    paintStep = 44;
                    if (sceneId > 0)
                    {
                        enterScene();
                    }
                    else if (sceneId < 0)
                    {
                        enterGame();
                    }
                }
                paintStep = 49;
                // Restarts the clocks so time spent switching scenes does not count as elapsed
                // play or loader time.
                currentTime = System.currentTimeMillis();
                lastTickTime = frameStartTime = currentTime;
                actionBox = null;
                break;
            }
            default:
                break;
        }
        pendingState = 0;
        pendingAction = -128;
        System.gc();
    }

    /**
     * Starts the overlay state, with a message box unless msgId is -128. yesAction and noAction
     * are label text ids for the soft keys. The call is ignored while another state change is
     * pending or when neither action is set.
     */
    public static final void initAction(final short msgId, final short yesAction, final short noAction, final short tapAction, final short autoAction)
    {
        System.out.println("initAction");
        if (pendingState == -128 && (tapAction != -128 || autoAction != -128))
        {
            pendingState = 1;
            int[] box;
            if (msgId != -128)
            {
                int n = 0;
                if (yesAction != -128 || noAction != -128)
                {
                    // Leaves room for the soft-key labels at the bottom.
                    n = lineHeight(0) + 6;
                }
                box = measureAndWrap(msgId, makeRect(6, 6, 170, 198 - n), 1, 3692969, true);
            }
            else
            {
                box = null;
            }
            actionBox = box;
            actionParams[1] = yesAction;
            actionParams[2] = noAction;
            actionParams[3] = tapAction;
            actionParams[4] = autoAction;
            // A box holds its action for one frame. Without a box there is no delay.
            actionParams[0] = actionBox == null ? (short) -128 : (short) 1;
            // With no box, or no label to choose from, the action is taken at once.
            if (actionBox == null || yesAction == -128 && noAction == -128)
            {
                pendingAction = (byte) (tapAction != -128 ? actionParams[3] : actionParams[4]);
            }
        }
    }

    /**
     * Called per overlay frame. It waits out the delay, then runs the chosen action, and otherwise
     * scrolls the box.
     */
    public static final void updateAction()
    {
        if (actionParams[0] > 0)
        {
            actionParams[0]--;
        }
        else if (pendingAction != -128)
        {
            paintStep = 41;
            executeAction();
        }
        else
        {
            paintStep = 42;
            scrollTextBox(actionBox);
        }
        // Makes paint clear keyMask after this frame, so each key press in the overlay is seen
        // once.
        keyReleasedFlag = true;
    }

    /**
     * Draws the overlay frame and labels only when dirtyBuffer is set, and the message box
     * whenever its repaint flag is set.
     */
    public static final void paintOverlay(final Graphics graphics)
    {
        if (dirtyBuffer)
        {
            final int[] fullRect = makeRect(0, 0, 176, 204);
            final int[] innerRect = inflateRect(fullRect, -3, -3, null);
            setClipRect(graphics, fullRect);
            graphics.setColor(85);
            graphics.fillRect(0, 0, 176, 204);
            setClipRect(graphics, innerRect);
            graphics.setColor(3692969);
            graphics.fillRect(0, 0, 176, 204);
            // Left label at x 12 anchored left-bottom (36), right label at x 164 anchored
            // right-bottom (40).
            drawText(graphics, 0, actionParams[1], 12, 201, 36, innerRect);
            drawText(graphics, 0, actionParams[2], 164, 201, 40, innerRect);
            dirtyBuffer = false;
        }
        try
        {
            drawTextBox(graphics, actionBox);
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Random int in [min, max] with both ends included; requires max >= min. Masking the sign bit
     * keeps the remainder non-negative.
     */
    public static final int randomRange(final int min, final int max)
    {
        return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    /**
     * Loads image index on first use and caches it. A failed load leaves the slot null, and an
     * invalid index gives emptyImage.
     */
    public static final Image loadImage(final int index)
    {
        if (index != -128 && index >= 0 && index < images.length)
        {
            if (images[index] == null)
            {
                try
                {
                    images[index] = index < 6 ? Image.createImage("/" + index + ".png") : Image.createImage(arr_byData[0][index - 6], 0, arr_byData[0][index - 6].length);
                }
                catch (final Exception ex)
                {
                }
            }
            return images[index];
        }
        return emptyImage;
    }

    /**
     * Draws image index placed by anchor, which uses the MIDP Graphics anchor bits, and clipped to
     * clip. Nothing is drawn when clip is off screen.
     */
    public static final void drawImageAligned(final Graphics graphics, final int index, final int x, final int y, final int anchor, final int[] clip)
    {
        if (index >= 0 && setClipRect(graphics, clip))
        {
            final Image image = loadImage(index);
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int left = x + alignOffsetX(width, anchor);
            final int top = y + alignOffsetY(height, anchor);
            if (!clipRect(graphics, intersectRect(clip, makeRect(left, top, left + width, top + height), null)))
            {
                return;
            }
            graphics.drawImage(image, left, top, 0);
        }
    }

    /**
     * Draws only character ch's region of its image. The clip is set to the region, then the whole
     * image is drawn shifted by the region's offset.
     */
    public static final void drawCharSprite(final Graphics graphics, final int ch, final int x, final int y, final int anchor, final int[] clip)
    {
        if (ch >= 0 && setClipRect(graphics, clip))
        {
            final Image image = loadImage(arr_byCharImg[ch]);
            final short srcX = arr_shCharOfsX[ch];
            final short srcY = arr_shCharOfsY[ch];
            final short width = arr_shCharsW[ch];
            final short height = arr_shCharsH[ch];
            final int left = x + alignOffsetX(width, anchor);
            final int top = y + alignOffsetY(height, anchor);
            if (!clipRect(graphics, intersectRect(clip, makeRect(left, top, left + width, top + height), null)))
            {
                return;
            }
            graphics.drawImage(image, left - srcX, top - srcY, 0);
        }
    }

    /**
     * Draws a sprite set. flags bit 0 mirrors it horizontally and bit 1 vertically. Anchor -128
     * means x, y is the set's origin; otherwise the set's bounds are placed by the anchor.
     */
    public static final void drawSpriteSet(final Graphics graphics, final int set, int x, int y, final int flags, final int anchor, final int[] clip)
    {
        if (set < 0)
        {
            return;
        }
        int[] bounds = makeRect(0, 0, 0, 0);
        if (anchor != -128)
        {
            bounds = computeBounds(set, flags);
            x += alignOffsetX(rectWidth(bounds), anchor);
            y += alignOffsetY(rectHeight(bounds), anchor);
        }
        if (!setClipRect(graphics, clip))
        {
            return;
        }
        short part;
        for (int i = arr_shSprIdx[set]; (part = arr_shSprChar[i]) >= 0; ++i)
        {
            final Image image = loadImage(arr_byCharImg[part]);
            // 2 and 1 are the drawRegion transforms that mirror horizontally and vertically.
            final int mirror = (flags & 0x1) != 0 ? 2 : 0;
            int flip = 0;
            if ((flags & 0x2) != 0)
            {
                flip = 1;
            }
            // A mirrored part keeps its distance from the origin on the other side. An offset of 5
            // with width 8 lands at -13.
            graphics.drawRegion(image, arr_shCharOfsX[part], arr_shCharOfsY[part], arr_shCharsW[part], arr_shCharsH[part], mirror | flip,
                    x + ((flags & 0x1) != 0 ? -arr_bySprOfsX[i] - arr_shCharsW[part] : arr_bySprOfsX[i]) - bounds[0],
                    y + ((flags & 0x2) != 0 ? -arr_bySprOfsY[i] - arr_shCharsH[part] : arr_bySprOfsY[i]) - bounds[1], 20);
        }
    }

    /**
     * Scrollbar inside rect, drawn only when visible < total. A 10 px thumb is placed by position
     * over the total - visible range; height 169 with total 10, visible 8 and position 2 puts it at
     * 2 * 159 / 2 = 159, the bottom.
     */
    public static final void drawScrollBar(final Graphics graphics, final int[] rect, final int total, final int visible, final int position)
    {
        if (visible < total)
        {
            setClipRect(graphics, rect);
            graphics.setColor(2170913);
            graphics.fillRect(rect[0], rect[1], rectWidth(rect), rectHeight(rect));
            graphics.setColor(16777213);
            graphics.fillRect(rect[0], rect[1] + position * (rectHeight(rect) - 10) / (total - visible), rectWidth(rect), 10);
        }
    }

    /**
     * Bounding rect of a sprite set around its origin. With flags bit 0 set, the x range is
     * mirrored, so -3..12 becomes -12..3.
     */
    public static final int[] computeBounds(final int set, final int flags)
    {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = arr_shSprIdx[set]; arr_shSprChar[i] >= 0; ++i)
        {
            minX = minX <= arr_bySprOfsX[i] ? minX : arr_bySprOfsX[i];
            minY = minY <= arr_bySprOfsY[i] ? minY : arr_bySprOfsY[i];
            final int right = arr_bySprOfsX[i] + arr_shCharsW[arr_shSprChar[i]];
            final int bottom = arr_bySprOfsY[i] + arr_shCharsH[arr_shSprChar[i]];
            maxX = maxX >= right ? maxX : right;
            maxY = maxY >= bottom ? maxY : bottom;
        }
        if ((flags & 0x1) != 0)
        {
            return makeRect(-maxX, minY, -minX, maxY);
        }
        return makeRect(minX, minY, maxX, maxY);
    }

    /**
     * Horizontal shift for anchor: half the width for HCENTER (1), the full width for RIGHT
     * (8), otherwise 0. A width of 40, centred, moves 20 left.
     */
    public static final int alignOffsetX(final int width, final int anchor)
    {
        if ((anchor & 0x1) == 0x1)
        {
            return -(width >>> 1);
        }
        if ((anchor & 0x8) == 0x8)
        {
            return -width;
        }
        return 0;
    }

    /**
     * Vertical shift: half the height for VCENTER (2), the full height for BOTTOM (32).
     */
    public static final int alignOffsetY(final int height, final int anchor)
    {
        if ((anchor & 0x2) == 0x2)
        {
            return -(height >>> 1);
        }
        if ((anchor & 0x20) == 0x20)
        {
            return -height;
        }
        return 0;
    }

    /**
     * Sets the clip to array and returns true. Returns false without touching the clip when array
     * misses the screen or has no area.
     */
    public static final boolean setClipRect(final Graphics graphics, final int[] array)
    {
        if (!isEmptyRect(intersectRect(array, arr_iFullRect, null)) && rectWidth(array) >= 1 && rectHeight(array) >= 1)
        {
            graphics.setClip(array[0], array[1], rectWidth(array), rectHeight(array));
            return true;
        }
        return false;
    }

    /**
     * Same test, but narrows the current clip instead of replacing it.
     */
    public static final boolean clipRect(final Graphics graphics, final int[] array)
    {
        if (!isEmptyRect(intersectRect(array, arr_iFullRect, null)) && rectWidth(array) >= 1 && rectHeight(array) >= 1)
        {
            graphics.clipRect(array[0], array[1], rectWidth(array), rectHeight(array));
            return true;
        }
        return false;
    }

    /**
     * Only an inverted rect counts as empty. Zero width or height is caught by the callers' size
     * checks.
     */
    public static final boolean isEmptyRect(final int[] array)
    {
        return array[0] > array[2] || array[1] > array[3];
    }

    public static final int rectWidth(final int[] array)
    {
        return array[2] - array[0];
    }

    public static final int rectHeight(final int[] array)
    {
        return array[3] - array[1];
    }

    public static final int rectCenterX(final int[] array)
    {
        return array[2] + array[0] >> 1;
    }

    public static final int rectCenterY(final int[] array)
    {
        return array[3] + array[1] >> 1;
    }

    /**
     * Builds {left, top, right, bottom} from any two corners, so (10, 5, 2, 8) gives {2, 5, 10,
     * 8}.
     */
    public static final int[] makeRect(final int x1, final int y1, final int x2, final int y2)
    {
        final int left = (x1 < x2) ? x1 : x2;
        final int top = (y1 < y2) ? y1 : y2;
        return new int[]{left, top, (x1 > x2) ? x1 : x2, (y1 > y2) ? y1 : y2};
    }

    /**
     * Writes into result when given, otherwise into a new rect.
     */
    public static final int[] offsetRect(final int[] rect, final int dx, final int dy, int[] result)
    {
        if (result == null)
        {
            result = new int[4];
        }
        result[0] = rect[0] + dx;
        result[2] = rect[2] + dx;
        result[1] = rect[1] + dy;
        result[3] = rect[3] + dy;
        return result;
    }

    /**
     * Grows the rect by dx and dy on each side. Negative values shrink it, so -3 turns the screen
     * into {3, 3, 173, 201}.
     */
    public static final int[] inflateRect(final int[] rect, final int dx, final int dy, int[] result)
    {
        if (result == null)
        {
            result = new int[4];
        }
        result[0] = rect[0] - dx;
        result[2] = rect[2] + dx;
        result[1] = rect[1] - dy;
        result[3] = rect[3] + dy;
        return result;
    }

    /**
     * The result is inverted when the rects do not overlap; isEmptyRect tests that.
     */
    public static final int[] intersectRect(final int[] a, final int[] b, int[] result)
    {
        if (result == null)
        {
            result = new int[4];
        }
        result[0] = ((a[0] >= b[0]) ? a[0] : b[0]);
        result[1] = ((a[1] >= b[1]) ? a[1] : b[1]);
        result[2] = ((a[2] <= b[2]) ? a[2] : b[2]);
        result[3] = ((a[3] <= b[3]) ? a[3] : b[3]);
        return result;
    }

    public static final int signum(final int value)
    {
        if (value > 0)
        {
            return 1;
        }
        return value < 0 ? -1 : 0;
    }

    /**
     * value modulo size in 0..size - 1, also for a negative value: (-1, 5) gives 4, (-5, 5) gives
     * 0 and (7, 5) gives 2.
     */
    public static final short wrapIndex(final int value, final int size)
    {
        if (value >= 0)
        {
            return (short) (value % size);
        }
        final short wrapped = (short) (size - -value % size);
        return wrapped != size ? wrapped : 0;
    }

    /**
     * Deletes the store if present. RMS errors go to the error screen.
     */
    public static final void deleteRecord(final String name)
    {
        try
        {
            if (recordExists(name))
            {
                RecordStore.deleteRecordStore(name);
            }
        }
        catch (final RecordStoreException ex)
        {
            reportError(new Exception("deleteRS(" + name + "):: " + ex.toString()));
        }
    }

    /**
     * Probes by opening without create. Any failure counts as absent.
     */
    public static final boolean recordExists(final String recordStoreName)
    {
        boolean exists;
        try
        {
            final RecordStore open = RecordStore.openRecordStore(recordStoreName, false);
            exists = true;
            if (open != null)
            {
                open.closeRecordStore();
            }
        }
        catch (final Exception ex)
        {
            exists = false;
        }
        return exists;
    }

    public static final int getFontAscent(final int n)
    {
        return arr_byFontAscent[n];
    }

    /**
     * Advance width of a glyph in a font. Unmapped glyphs (negative) use arr_byFontDescent as their
     * width.
     */
    public static final int getGlyphAdvance(final int font, final int glyph)
    {
        if (glyph < 0)
        {
            return arr_byFontDescent[font];
        }
        return arr_byGlyphAdv[font][glyph];
    }

    public static final int getCharAdvance(final int font, final char c)
    {
        return getGlyphAdvance(font, arr_byCharMap[c]);
    }

    /**
     * Draws a glyph clipped to its own cell and returns the pen advance: width + 1 - leading.
     * Unmapped glyphs draw nothing but still advance the pen.
     */
    public static final int drawGlyph(final Graphics graphics, final int font, final int glyph, final int x, final int y, final int anchor, final int[] clip)
    {
        final int glyphWidth = getGlyphAdvance(font, glyph);
        final int fontAscent = getFontAscent(font);
        if (glyph >= 0)
        {
            final int left = x + alignOffsetX(glyphWidth, anchor);
            final int top = y + alignOffsetY(fontAscent, anchor);
            if (setClipRect(graphics, clip) && clipRect(graphics, intersectRect(makeRect(left, top, left + glyphWidth, top + fontAscent), clip, null)))
            {
                // The glyph sheet of a font is image 5 + font.
                graphics.drawImage(loadImage(5 + font), left - arr_byGlyphX[font][glyph], top - arr_byGlyphY[font][glyph], 0);
            }
        }
        return glyphWidth + 1 - arr_byFontLeading[font];
    }

    public static final int drawChar(final Graphics graphics, final int font, final char c, final int x, final int y, final int anchor, final int[] clip)
    {
        return drawGlyph(graphics, font, arr_byCharMap[c], x, y, anchor, clip);
    }

    /**
     * Layout of text<n>.str: an unsigned short count, that many short offsets, an unsigned short
     * byte length, then the glyph bytes.
     */
    public static final void loadTextPack(final int n) throws Exception
    {
        final DataInputStream resource = openResource("text" + n + ".str");
        arr_shText = readShorts(resource, resource.readUnsignedShort());
        arr_byText = readBytes(resource, resource.readUnsignedShort());
        resource.close();
    }

    /**
     * Converts through arr_byCharMap, so the font must already be loaded and every char must be
     * below 1106.
     */
    public static final byte[] toByteString(final String s)
    {
        final byte[] array = new byte[s.length()];
        for (int i = 0; i < array.length; ++i)
        {
            array[i] = arr_byCharMap[s.charAt(i)];
        }
        return array;
    }

    /**
     * Returns a copy of text id, or arr_byTextNA for an invalid id.
     */
    public static final byte[] getTextBytes(final int id)
    {
        if (id != -128 && id >= 0 && id < arr_shText.length)
        {
            final byte[] array = new byte[getTextLength(id)];
            System.arraycopy(arr_byText, arr_shText[id], array, 0, getTextLength(id));
            return array;
        }
        return arr_byTextNA;
    }

    public static final int getTextLength(final int n)
    {
        return ((n == arr_shText.length - 1) ? arr_byText.length : arr_shText[n + 1]) - arr_shText[n];
    }

    /**
     * Width of text[start..end) in a font, using the same advance as drawGlyph.
     */
    public static final int measureBytes(final int font, final byte[] text, final int start, final int end)
    {
        int width = 0;
        for (int i = start; i < end; ++i)
        {
            width += getGlyphAdvance(font, text[i]) + 1 - arr_byFontLeading[font];
        }
        return width;
    }

    private static final int measureString(final int font, final String s)
    {
        int width = 0;
        for (int i = 0; i < s.length(); ++i)
        {
            width += getCharAdvance(font, s.charAt(i)) + 1 - arr_byFontLeading[font];
        }
        return width;
    }

    public static final int lineHeight(final int n)
    {
        return getFontAscent(n) + 1;
    }

    /**
     * Draws text[start..end). The anchor places the whole run, and each glyph is then drawn at the
     * pen position.
     */
    public static final void drawBytes(final Graphics graphics, final int font, final byte[] text, final int start, final int end, final int x, final int y, final int anchor, final int[] clip)
    {
        int penX = x + alignOffsetX(measureBytes(font, text, start, end), anchor);
        final int top = y + alignOffsetY(lineHeight(font), anchor);
        for (int i = start; i < end; ++i)
        {
            penX += drawGlyph(graphics, font, text[i], penX, top, 0, clip);
        }
    }

    public static final void drawString(final Graphics graphics, final int font, final String s, final int x, final int y, final int anchor, final int[] clip)
    {
        int penX = x + alignOffsetX(measureString(font, s), anchor);
        final int top = y + alignOffsetY(lineHeight(font), anchor);
        for (int i = 0; i < s.length(); ++i)
        {
            penX += drawChar(graphics, font, s.charAt(i), penX, top, 0, clip);
        }
    }

    public static final void drawText(final Graphics graphics, final int font, final int id, final int x, final int y, final int anchor, final int[] clip)
    {
        final byte[] textBytes = getTextBytes(id);
        drawBytes(graphics, font, textBytes, 0, textBytes.length, x, y, anchor, clip);
    }

    /**
     * The vertical anchor places the whole block. VCENTER with 3 lines of 10 px starts 15 px above
     * y.
     */
    public static final void drawLines(final Graphics graphics, final int font, final byte[][] lines, final int x, final int y, final int anchor, final int[] clip)
    {
        final int top = y + alignOffsetY(lineHeight(font) * lines.length, anchor);
        for (int i = 0; i < lines.length; ++i)
        {
            drawBytes(graphics, font, lines[i], 0, lines[i].length, x, top + i * lineHeight(font), anchor, clip);
        }
    }

    // Builds a scrollable text box: a header of 18 ints followed by (start, end, width) per line.
    public static final int[] measureAndWrap(final int textId, final int[] rect, final int align, final int color, final boolean pageScroll)
    {
        // Header: [0] text id, [1] line count, [2] widest line, [3] line pitch, [4] visible lines,
        // [5..8] left, top, right, bottom, [9] scroll in px, [10] maximum scroll, [11] fill colour
        // (<0 for none), [12] anchor, [13] page scroll, [14] repaint flag, [15] steps per scroll,
        // [16] signed steps left, [17] header size. 12 px of margin and 2 px for the scrollbar
        // leave 150 px per line for rect 6..170.
        final int maxWidth = rect[2] - rect[0] - 12 - 2;
        final int maxHeight = rect[3] - rect[1] - 12;
        int[] box = new int[167];
        box[11] = color;
        box[0] = textId;
        box[5] = rect[0];
        box[7] = rect[2];
        box[3] = lineHeight(0) + 1;
        box[4] = maxHeight / box[3];
        // The visible lines are centred vertically in rect.
        box[6] = (rect[1] + rect[3] >> 1) - (box[4] * box[3] >> 1);
        box[8] = (rect[1] + rect[3] >> 1) + (box[4] * box[3] >> 1);
        box[12] = align;
        box[14] = 1;
        box[13] = pageScroll ? 1 : 0;
        box[15] = 1;
        box[16] = 0;
        box[17] = 18;
        int pos = box[17];
        int lineStart;
        int breakPos = lineStart = arr_shText[box[0]];
        int i = lineStart;
        int lineWidth = 0;
        final int end = arr_shText[box[0]] + getTextLength(box[0]);
        final byte percent = toByteString("%")[0];
        while (i < end)
        {
            // Grows the line table when the characters read come close to its length, doubling the
            // part after the header: 167 becomes 316.
            if (i - arr_shText[box[0]] > box.length - 3)
            {
                final int[] grown = new int[box[17] + (box.length - box[17] << 1)];
                System.arraycopy(box, 0, grown, 0, box.length);
                box = grown;
            }
            final byte ch;
            if ((ch = arr_byText[i]) == percent)
            {
                // "%Snn" embeds a sprite, "%Fnn" a sprite set, in place of text lines.
                i++;
                // The two bytes after the kind are combined as raw values, 10 * a + b, so they
                // give the written number only when digit glyphs are indexed by their value.
                final int imageId = 10 * arr_byText[i + 1] + arr_byText[i + 2];
                final byte kind = arr_byText[i];
                int imageHeight;
                if (kind == toByteString("S")[0])
                {
                    imageHeight = arr_shCharsH[imageId];
                }
                else
                {
                    imageHeight = 0;
                    if (kind == toByteString("F")[0])
                    {
                        imageHeight = rectHeight(computeBounds(imageId, 1));
                    }
                }
                // Adds one row per line pitch of image height, each with the amount to shift the
                // image up. Height 25 with pitch 9 gives offsets 0, 9 and 18.
                for (int offset = 0; offset <= imageHeight; offset += box[3])
                {
                    box[pos++] = -128;
                    box[pos++] = kind | imageId << 8;
                    box[pos++] = offset;
                    box[1]++;
                }
                lineWidth = 0;
                i += 3;
                lineStart = i;
                breakPos = i;
                continue;
            }
            switch (ch)
            {
                // -2 forces a line break. The break byte itself is not drawn.
                case -2:
                    box[pos++] = lineStart;
                    box[pos++] = i;
                    box[pos++] = lineWidth;
                    box[1]++;
                    box[2] = box[2] >= lineWidth ? box[2] : lineWidth;
                    lineWidth = 0;
                    i++;
                    lineStart = i;
                    breakPos = i;
                    continue;
                // -1 (a char the font lacks) marks where the line may wrap.
                case -1:
                    breakPos = i;
                    break;
                default:
                    break;
            }
            final int charWidth = measureBytes(0, arr_byText, i, i + 1);
            if (lineWidth + charWidth > maxWidth)
            {
                box[pos++] = lineStart;
                // With no break point since the line start, the word is cut at the current char.
                // Otherwise the line ends at the break point and the next one starts after it.
                if (breakPos == lineStart)
                {
                    box[pos++] = i;
                }
                else
                {
                    box[pos++] = breakPos;
                    i = breakPos + 1;
                }
                final int width = measureBytes(0, arr_byText, lineStart, box[pos - 1]);
                box[pos++] = width;
                box[1]++;
                box[2] = box[2] >= width ? box[2] : width;
                lineWidth = 0;
                lineStart = i;
                breakPos = i;
                continue;
            }
            lineWidth += charWidth;
            if (++i != end)
            {
                continue;
            }
            // The last line ends the scan.
            box[pos++] = lineStart;
            box[pos++] = i;
            box[pos] = lineWidth;
            box[1]++;
            box[2] = box[2] >= lineWidth ? box[2] : lineWidth;
            break;
        }
        // With fewer lines than fit, the lines are spread over the full height: 180 px for 3 lines
        // gives a 60 px pitch.
        if (box[4] > box[1])
        {
            box[3] = maxHeight / box[1];
            box[4] = box[1];
            box[6] = (rect[1] + rect[3] >> 1) - (box[4] * box[3] >> 1);
            box[8] = (rect[1] + rect[3] >> 1) + (box[4] * box[3] >> 1);
        }
        // Trims the table to the header plus three ints per line.
        final int[] result = new int[box[17] + box[1] * 3];
        System.arraycopy(box, 0, result, 0, box[17] + box[1] * 3);
        // Scroll range in px: 12 lines with 8 visible at 10 px give 40.
        final int overflow = (result[1] - result[4]) * result[3];
        result[10] = overflow > 0 ? overflow : 0;
        return result;
    }

    /**
     * Scrolls a text box once per frame. A started scroll runs for array[15] frames, and on the
     * last one array[9] moves by a page or a line, limited to 0..array[10].
     */
    public static final void scrollTextBox(final int[] array)
    {
        if (array == null)
        {
            return;
        }
        final boolean canBack = array[9] > 0;
        final boolean canForward = array[9] < array[10];
        final int stepsLeft;
        if ((stepsLeft = ((array[16] < 0) ? (-array[16]) : array[16])) > 0)
        {
            // array[13] == 1 scrolls by a page of visible lines, otherwise by one line.
            final int step = array[3] * ((array[13] == 1) ? array[4] : 1);
            if (stepsLeft == 1 && (canBack || canForward))
            {
                final int up = array[9] - step;
                final int down = array[9] + step;
                final int downLimited = (array[10] <= down) ? array[10] : down;
                final int upLimited = (up > 0) ? up : 0;
                array[9] = canBack && array[16] < 0 ? upLimited : downLimited;
            }
            markDirty();
            array[16] -= signum(array[16]);
            array[14] = 1;
            return;
        }
        // Up (4) or left (6) scroll back; down (10) or right (8) scroll forward.
        final boolean backHeld = isKeyDown(4) || isKeyDown(6);
        final boolean forwardHeld = isKeyDown(10) || isKeyDown(8);
        // The step count is 1 for any non-negative repeatCount.
        array[15] = Math.max(1, 1 - repeatCount);
        if ((keyMask & 0x550) != 0)
        {
            ++repeatCount;
        }
        if (backHeld && canBack)
        {
            array[16] = -array[15];
            return;
        }
        if (forwardHeld && canForward)
        {
            array[16] = array[15];
        }
    }

    /**
     * Draws the visible lines of a text box when its repaint flag is set, then clears the flag.
     * During a scroll the offset is interpolated by the steps already taken.
     */
    public static final void drawTextBox(final Graphics graphics, final int[] array)
    {
        if (array != null && array[14] != 0 && array[0] != -128)
        {
            final int[] area = makeRect(array[5], array[6], array[7], array[8]);
            setClipRect(graphics, area);
            if (array[11] >= 0)
            {
                graphics.setColor(array[11]);
                graphics.fillRect(0, 0, 176, 204);
            }
            final int page = array[3] * ((array[13] == 1) ? array[4] : 1);
            final int left = array[5];
            final int top = array[6];
            for (int i = 0; i < array[4]; ++i)
            {
                final int progress = signum(array[16]) * (array[15] - Math.abs(array[16]));
                final int scroll = array[9] + page * progress / array[15];
                // Table entry of the line at the top of the view, plus i.
                final int entry = (scroll / array[3] + i) * 3 + array[17];
                final int start = array[entry];
                final int stop = array[entry + 1];
                final int extra = array[entry + 2];
                // Lines move up by the part of the scroll below one pitch.
                final int lineY = top + i * array[3] - scroll % array[3];
                final int[] lineClip = intersectRect(makeRect(left, Math.max(lineY, top), left + rectWidth(area), Math.min(lineY + array[3], top + rectHeight(area))), area, null);
                setClipRect(graphics, lineClip);
                if (array[11] >= 0)
                {
                    graphics.setColor(array[11]);
                    graphics.fillRect(0, 0, 176, 204);
                }
                // Image row: start is -128, stop holds kind | id << 8 and extra is the row's
                // offset into the image.
                if (start == -128)
                {
                    final int imageId = stop >> 8 & 0xFF;
                    final int kind = stop & 0xFF;
                    final int centerX = array[5] + array[7] >> 1;
                    // Each image row draws the whole image shifted up by its offset, and the row's
                    // clip shows only its band.
                    final int y = lineY + 3 - extra;
                    if (kind == toByteString("S")[0])
                    {
                        drawCharSprite(graphics, imageId, centerX, y, 17, lineClip);
                    }
                    else if (kind == toByteString("F")[0])
                    {
                        drawSpriteSet(graphics, imageId, centerX, y, 0, 17, lineClip);
                    }
                }
                else
                {
                    // The line's own width lets the anchor centre it inside the box.
                    final int x = left - alignOffsetX(rectWidth(area) - extra, array[12]);
                    final int y = lineY + alignOffsetY(lineHeight(0), 2) + (array[3] >> 1);
                    drawBytes(graphics, 0, arr_byText, start, stop, x, y, 0, lineClip);
                }
            }
            drawScrollBar(graphics, makeRect(array[7] - 2, array[6], array[7], array[8]), array[1] * array[3], array[4] * array[3], array[9]);
            array[14] = 0;
            System.out.println("M.arr_iDataText[PTD_REPAINT] = " + array[14]);
        }
    }

    /**
     * Layout of pack<i>.res: an int count, count + 1 int offsets, then entry j of offsets[j + 1] -
     * offsets[j] bytes. Only pack 0 has a slot.
     */
    public static final void loadPack(final int i)
    {
        if (i < 1)
        {
            try
            {
                final DataInputStream resource = openResource("pack" + i + ".res");
                final int count = resource.readInt();
                final int[] offsets = readInts(resource, count + 1);
                arr_byData[i] = new byte[count][];
                for (int j = 0; j < count; ++j)
                {
                    arr_byData[i][j] = readBytes(resource, offsets[j + 1] - offsets[j]);
                }
                resource.close();
            }
            catch (final Exception ex)
            {
                reportError(new Exception("initPack(" + i + "):: " + ex.toString()));
            }
        }
    }

    /**
     * Per-channel blend from RGB from to RGB to at step of steps. step <= 0 gives from, and step >=
     * steps - 1 gives to. Step 7 of 15 weighs from by 8/15 and to by 7/15.
     */
    public static final int blendColor(final int from, final int to, final int step, final int steps)
    {
        if (step <= 0)
        {
            return from;
        }
        if (step >= steps - 1)
        {
            return to;
        }
        final int rest = steps - step;
        return ((((from & 0xFF0000) >>> 16) * rest + ((to & 0xFF0000) >>> 16) * step) / steps << 16) | ((((from & 0xFF00) >>> 8) * rest + ((to & 0xFF00) >>> 8) * step) / steps << 8) | ((from & 0xFF) * rest + (to & 0xFF) * step) / steps;
    }

    /**
     * Runs one loading step per frame. Stage 0 shows the splash for 3 s; every later stage
     * advances by one.
     */
    public static final void updateLoader(final long now)
    {
        final int next;
        if ((next = nextLoadStage) != -128)
        {
            loadStage = next;
            nextLoadStage = -128;
        }
        try
        {
            DataInputStream dataInputStream = null;
            switch (loadStage)
            {
                case 0:
                case 1:
                    break;
                // chars.img: a short count, count image bytes, the X, Y, W and H shorts, then the
                // sprite set index table and the parts.
                case 2:
                {
                    final short count = (dataInputStream = openResource("chars.img")).readShort();
                    arr_byCharImg = readBytes(dataInputStream, count);
                    arr_shCharOfsX = readShorts(dataInputStream, count);
                    arr_shCharOfsY = readShorts(dataInputStream, count);
                    arr_shCharsW = readShorts(dataInputStream, count);
                    arr_shCharsH = readShorts(dataInputStream, count);
                    int maxImage = 0;
                    for (int i = 0; i < count; ++i)
                    {
                        maxImage = Math.max(maxImage, arr_byCharImg[i]);
                    }
                    maxImage++;
                    // Sized from the highest image index used. Replacing the array drops images
                    // already loaded, and they reload on demand.
                    images = new Image[maxImage + 1];
                    arr_shSprIdx = readShorts(dataInputStream, dataInputStream.readShort());
                    final short spriteCount = dataInputStream.readShort();
                    arr_shSprChar = readShorts(dataInputStream, spriteCount);
                    arr_bySprOfsX = readBytes(dataInputStream, spriteCount);
                    arr_bySprOfsY = readBytes(dataInputStream, spriteCount);
                    break;
                }
                case 3:
                    loadPack(0);
                    break;
                case 4:
                    loadSounds();
                    break;
                case 5:
                {
                    final short count = (dataInputStream = openResource("menu.def")).readShort();
                    final short[] shorts = readShorts(dataInputStream, count);
                    arr_bySceneMenuIds = readBytes(dataInputStream, shorts[0]);
                    arr_byMenuItems = new byte[4][];
                    arr_bySettingValues = new byte[3][];
                    for (int i = 0; i < 4; ++i)
                    {
                        arr_byMenuItems[i] = readBytes(dataInputStream, shorts[1 + i]);
                    }
                    for (int i = 0; i < 3; ++i)
                    {
                        arr_bySettingValues[i] = readBytes(dataInputStream, shorts[5 + i]);
                    }
                    break;
                }
                // Stage 6 loads font 0 (loadStage - 6).
                case 6:
                {
                    final int font = loadStage - 6;
                    if (loadImage(5 + font) != null)
                    {
                        final DataInputStream defStream = openResource("fnt" + font + ".def");
                        final int glyphCount = defStream.readUnsignedByte();
                        arr_byGlyphX[font] = readBytes(defStream, glyphCount);
                        arr_byGlyphY[font] = readBytes(defStream, glyphCount);
                        arr_byGlyphAdv[font] = readBytes(defStream, glyphCount);
                        arr_byFontAscent[font] = defStream.readByte();
                        arr_byFontDescent[font] = defStream.readByte();
                        arr_byFontLeading[font] = defStream.readByte();
                        defStream.close();
                        // Every char not listed in the .umap file stays -1.
                        for (int j = 0; j < 1106; ++j)
                        {
                            arr_byCharMap[j] = -1;
                        }
                        final String[] groups = new String[(dataInputStream = openResource("fnt" + font + ".umap")).readUnsignedShort()];
                        for (int k = 0; k < groups.length; ++k)
                        {
                            groups[k] = dataInputStream.readUTF();
                        }
                        for (int l = 0; l < groups.length; ++l)
                        {
                            final String string = groups[l];
                            for (int m = 0; m < string.length(); ++m)
                            {
                                // Group l lists the chars drawn with glyph l.
                                arr_byCharMap[string.charAt(m)] = (byte) l;
                            }
                        }
                    }
                    break;
                }
                case 7:
                    (dataInputStream = openResource("keys.res")).readFully(keyMap);
                    break;
                // Settings come after the sounds of stage 4, because setSoundOn stops the MIDI
                // players.
                case 8:
                    loadSettings();
                    break;
                case 9:
                    loadTextPack(0);
                    break;
                // Comes after the text pack, because resetHiscores reads text 50.
                case 10:
                    loadHiscores();
                    System.gc();
                    break;
                // Stage 16 enters the menu scene 2.
                case 16:
                    queueScene(2);
                    break;
                // Stages 11 to 15 only drop image 0, the splash, which drawLoader no longer shows
                // after stage 0.
                default:
                    images[0] = null;
                    break;
            }
            if (dataInputStream != null)
            {
                dataInputStream.close();
            }
            markDirty();
            // Stage 0 waits 3 s from frameStartTime.
            if (loadStage == 0)
            {
                if (now - frameStartTime >= 3000L)
                {
                    nextLoadStage = loadStage + 1;
                }
            }
            else
            {
                nextLoadStage = loadStage + 1;
            }
        }
        catch (final Exception ex)
        {
            reportError(new Exception("L.update(" + loadStage + "):: " + ex.toString()));
        }
    }

    /**
     * Stage 0 shows image 0. Later stages show image 1 with a bar of loadStage segments, each
     * wider than its step so they overlap, shaded toward the colour of stage 15.
     */
    public static final void drawLoader(final Graphics graphics)
    {
        switch (loadStage)
        {
            case 0:
                drawImageAligned(graphics, 0, 0, 0, 0, arr_iFullRect);
                return;
            default:
                drawImageAligned(graphics, 1, 0, 0, 0, arr_iFullRect);
                setClipRect(graphics, makeRect(-10, 180, 186, 204));
                graphics.setColor(589917);
                graphics.fillRect(0, 0, 176, 204);
                for (int i = 0; i < loadStage; ++i)
                {
                    setClipRect(graphics, makeRect(2 + (i - 1) * 172 / 15 - 11, 181, 2 + i * 172 / 15 + 11, 203));
                    graphics.setColor(blendColor(2679808, 16775680, i, 15));
                    graphics.fillRect(0, 0, 176, 204);
                }
                return;
        }
    }

    public static final boolean isSoundOn()
    {
        return soundEnabled;
    }

    /**
     * The MIDI players are released before the flag changes.
     */
    public static final void setSoundOn(final boolean soundEnabled)
    {
        stopAllMidi();
        GameScreen.soundEnabled = soundEnabled;
    }

    /**
     * A slot whose player failed to load is null; the exception is caught and the slot skipped.
     */
    public static final void stopAllMidi()
    {
        for (int i = 0; i < 9; ++i)
        {
            try
            {
                playersMidi[i].deallocate();
            }
            catch (final Exception ex)
            {
            }
        }
    }

    /**
     * Loads snd<i>.mid and snd<i>.amr for i 0..8. A missing file leaves its player null.
     */
    public static final void loadSounds() throws Exception
    {
        for (int i = 0; i < 9; ++i)
        {
            try
            {
                final InputStream resourceAsStream = getInstance().getClass().getResourceAsStream("/snd" + i + ".mid");
                (playersMidi[i] = Manager.createPlayer(resourceAsStream, "audio/midi")).realize();
            }
            catch (final Exception ex)
            {
            }
            try
            {
                final InputStream resourceAsStream2 = getInstance().getClass().getResourceAsStream("/snd" + i + ".amr");
                (playersAmr[i] = Manager.createPlayer(resourceAsStream2, "audio/amr")).realize();
            }
            catch (final Exception ex2)
            {
            }
        }
    }

    /**
     * Plays sound id, where a negative id does nothing, and vibrates for it. Sounds marked in
     * arr_boSndInstant play at once, the rest through soundLoop. The vibration also runs with sound
     * off.
     */
    public static final void playSound(final int id)
    {
        if (id < 0)
        {
            return;
        }
        if (soundEnabled)
        {
            try
            {
                if (arr_boSndInstant[id])
                {
                    playPlayer(id);
                }
                else
                {
                    pendingSound = id;
                }
            }
            catch (final Exception ex)
            {
            }
        }
        lastSound = id;
        flushVibrate();
    }

    /**
     * Prefers the AMR player of sound n, else the MIDI one. Other players of that kind are
     * released first, so only one plays at a time.
     */
    private static final void playPlayer(final int n)
    {
        Player[] array;
        Player player;
        if ((player = playersAmr[n]) != null)
        {
            array = playersAmr;
        }
        else
        {
            if ((player = playersMidi[n]) == null)
            {
                return;
            }
            array = playersMidi;
        }
        // 400 is the started state; a running player is released like the others.
        final int keep = player.getState() != 400 ? n : -1;
        for (int i = 0; i < 9; ++i)
        {
            if (i != keep && array[i] != null)
            {
                try
                {
                    array[i].deallocate();
                }
                catch (final Exception ex)
                {
                }
            }
        }
        try
        {
            player.start();
        }
        catch (final Exception ex2)
        {
        }
    }

    /**
     * Never returns; it must run on its own thread and starts queued sounds.
     */
    public static final void soundLoop()
    {
        while (true)
        {
            if (pendingSound >= 0)
            {
                playPlayer(pendingSound);
                pendingSound = -1;
            }
            Thread.yield();
        }
    }

    public static final boolean isVibrateOn()
    {
        return vibrateEnabled;
    }

    public static final void setVibrateOn(final boolean vibrateEnabled)
    {
        GameScreen.vibrateEnabled = vibrateEnabled;
    }

    /**
     * Vibrates for lastSound, or 100 ms when none. lastSound is reset only while vibration is on.
     */
    public static final void flushVibrate()
    {
        if (vibrateEnabled)
        {
            try
            {
                final short n = (lastSound == -1) ? 100 : arr_shSndVibra[lastSound];
                if (n > 0)
                {
                    Midlet.getDisplay().vibrate(n);
                }
            }
            catch (final Exception ex)
            {
            }
            lastSound = -1;
        }
    }

    /**
     * menu >= 0 selects that menu and sets its item, while a negative menu addresses menu -menu
     * without changing selectedMenu. The item (-128 keeps it) is kept in view: with 5 visible rows,
     * item 7 makes row 3 the first.
     */
    public static final void selectMenuItem(final int menu, final int item)
    {
        if (menu >= 0)
        {
            selectedMenu = menu;
        }
        final int menuId = (menu < 0 ? (-menu) : selectedMenu);
        if (item != -128 && arr_shMenuData[menuId] != null)
        {
            arr_shMenuData[menuId][1] = (short) item;
            if (arr_shMenuData[menuId][1] < arr_shMenuData[menuId][2])
            {
                arr_shMenuData[menuId][2] = arr_shMenuData[menuId][1];
                return;
            }
            if (arr_shMenuData[menuId][1] - arr_shMenuData[menuId][5] >= arr_shMenuData[menuId][2])
            {
                arr_shMenuData[menuId][2] = (short) (arr_shMenuData[menuId][1] - arr_shMenuData[menuId][5] + 1);
            }
        }
    }

    /**
     * Builds the menu of the new scene on first entry, marks it for repaint, then runs the scene's
     * own setup.
     */
    public static final void enterScene()
    {
        // Scene 2 shows menu selectedMenu. leaveGame sets it to 0 when a saved game exists and to
        // 1 otherwise.
        final int menuId = (sceneId == 2) ? selectedMenu : arr_bySceneMenuIds[5 + sceneId * 6];
        if (firstLayout)
        {
            // Characters 0..2 double as layout rects for the sliding label and its two arrows.
            arr_iLabelWRect = makeRect(arr_shCharOfsX[0], arr_shCharOfsY[0], arr_shCharOfsX[0] + arr_shCharsW[0], arr_shCharOfsY[0] + arr_shCharsH[0]);
            arr_iLabelARect = makeRect(arr_shCharOfsX[1], arr_shCharOfsY[1], arr_shCharOfsX[1] + arr_shCharsW[1], arr_shCharOfsY[1] + arr_shCharsH[1]);
            arr_iLabelDRect = makeRect(arr_shCharOfsX[2], arr_shCharOfsY[2], arr_shCharOfsX[2] + arr_shCharsW[2], arr_shCharOfsY[2] + arr_shCharsH[2]);
            barWidth = rectWidth(arr_iLabelWRect);
            playSound(6);
            firstLayout = false;
        }
        if (menuId != -128)
        {
            if (arr_shMenuData[menuId] == null)
            {
                final int[] rect = (menuId == 2) ? arr_iMenuRect : arr_iListRect;
                final int length = arr_byMenuItems[menuId].length;
                final int n = rect[3] - rect[1];
                arr_byLabel[menuId] = new byte[length][];
                for (int i = 0; i < length; i += 2)
                {
                    arr_byLabel[menuId][i] = getTextBytes(arr_byMenuItems[menuId][i]);
                }
                if (menuId == 3)
                {
                    arr_byLabel[menuId][1] = getTextBytes(arr_bySettingValues[0][difficulty]);
                    arr_byLabel[menuId][3] = getTextBytes(arr_bySettingValues[1][1 - (isSoundOn() ? 1 : 0)]);
                    arr_byLabel[menuId][5] = getTextBytes(arr_bySettingValues[2][1 - (isVibrateOn() ? 1 : 0)]);
                    settingsDirty = false;
                }
                arr_shMenuData[menuId] = new short[11];
                arr_shMenuData[menuId][0] = 1;
                // Two labels per item, so 8 labels give 4 items.
                arr_shMenuData[menuId][3] = (short) (arr_byLabel[menuId].length / arr_shMenuData[menuId][0] >> 1);
                arr_shMenuData[menuId][4] = (short) (arr_shMenuData[menuId][0] * lineHeight(0) + 3 * (arr_shMenuData[menuId][0] - 1));
                arr_shMenuData[menuId][7] = (short) (arr_shMenuData[menuId][4] + 2);
                // A pitch of 12 in a 169 px list fits 14 rows.
                arr_shMenuData[menuId][5] = (short) Math.min(n / arr_shMenuData[menuId][7], arr_shMenuData[menuId][3]);
                // The rows are centred in rect.
                arr_shMenuData[menuId][6] = (short) (rect[1] + 1 + (n - arr_shMenuData[menuId][7] * arr_shMenuData[menuId][5] >> 1));
                arr_shMenuData[menuId][8] = (short) ((arr_shMenuData[menuId][5] < arr_shMenuData[menuId][3]) ? 1 : 0);
                arr_shMenuData[menuId][1] = 0;
                arr_shMenuData[menuId][2] = 0;
            }
            arr_shMenuData[menuId][10] = 1;
        }
        switch (sceneId)
        {
            case 1:
                resetSlider();
                break;
            case 2:
                images[2] = null;
                System.gc();
                return;
            case 3:
            {
                // menuState: [0] visible rows, [1] row height, [2] first rank shown.
                menuState = new short[3];
                menuState[1] = (short) (lineHeight(0) + 6);
                final short visible = (short) (169 / menuState[1]);
                // At most 10 rows, the table length. The row height then stretches to fill 169 px.
                menuState[0] = visible >= 10 ? (short) 10 : visible;
                menuState[1] = (short) (169 / menuState[0]);
                // Scrolls so the new rank is on the last visible row. Rank 9 with 8 rows starts at
                // 2.
                final short first = (short) (hiscoreRank - menuState[0] + 1);
                short scroll = 0;
                if (hiscoreRank != -128 && first >= 0)
                {
                    scroll = first;
                }
                menuState[2] = scroll;
                loadHiscores();
                return;
            }
            case 4:
            {
                // [0] and [1] cursor column and row, [2] and [3] where the cursor was drawn, [4]
                // glyph page, [5] x of the first column, [6] name length drawn, [7] name length,
                // [8] caret blink counter, [9] column width, [10] row height, [11] name field
                // height, [12] rows, [13] columns, [14] gap, [15] top, [16] cursor box size.
                menuState = new short[17];
                menuState[15] = 29;
                menuState[11] = (short) (lineHeight(0) + 12);
                menuState[16] = (short) (lineHeight(0) + 6);
                menuState[13] = 8;
                menuState[9] = 19;
                menuState[10] = (short) (lineHeight(0) + 12);
                // (176 - 19 * 7) / 2 = 21 centres eight 19 px columns.
                menuState[5] = (short) (176 - menuState[9] * (menuState[13] - 1) >> 1);
                final int avail = 151 - menuState[11] - 6;
                final short rowHeight = menuState[10];
                final int rows = getTextBytes(2).length / menuState[13];
                int extra = 0;
                if (menuState[13] - getTextBytes(2).length % menuState[13] == 0)
                {
                    extra = 1;
                }
                menuState[14] = (short) ((avail - rowHeight * (rows + (extra + 1) - 1)) / 3);
                arr_byNameEntry = new byte[6];
                menuState[8] = 10;
                return;
            }
            case 6:
            case 7:
                // Scenes 6 and 7 show texts 4 and 37; scene 7 has no fill.
                msgBox = measureAndWrap(sceneId == 6 ? 4 : 37, arr_iListRect, 17, (sceneId == 6) ? 3692969 : -128, true);
                return;
            case 8:
                saveSettings();
                Midlet.requestExit();
                return;
            default:
                break;
        }
    }

    /**
     * Releases what the old scene used. Scene 5 saves the settings and rebuilds all built labels
     * if anything changed.
     */
    public static final void leaveScene()
    {
        if (sceneId == 3)
        {
            arr_byNameEntry = null;
            arr_byGlyphGrid = null;
            hiscoreRank = -128;
            menuState = null;
            return;
        }
        if (sceneId == 5)
        {
            if (settingsDirty)
            {
                saveSettings();
                for (int i = 0; i < 4; ++i)
                {
                    if (arr_byLabel[i] != null)
                    {
                        final int length = arr_byMenuItems[i].length;
                        arr_byLabel[i] = new byte[length][];
                        for (int j = 0; j < length; j += 2)
                        {
                            arr_byLabel[i][j] = getTextBytes(arr_byMenuItems[i][j]);
                        }
                        if (i == 3)
                        {
                            arr_byLabel[i][3] = getTextBytes(arr_bySettingValues[1][1 - (isSoundOn() ? 1 : 0)]);
                            arr_byLabel[i][1] = getTextBytes(arr_bySettingValues[0][difficulty]);
                            arr_byLabel[i][5] = getTextBytes(arr_bySettingValues[2][1 - (isVibrateOn() ? 1 : 0)]);
                        }
                    }
                }
                selectMenuItem(selectedMenu, 0);
            }
            settingsDirty = false;
            return;
        }
        if (sceneId == 2)
        {
            images[1] = null;
            System.gc();
            return;
        }
        if (sceneId == 1)
        {
            images[3] = null;
            System.gc();
            return;
        }
        if (sceneId == 4)
        {
            hiscoreTab = gameMode;
            saveHiscores();
            return;
        }
        if (sceneId == 6 || sceneId == 7)
        {
            msgBox = null;
        }
    }

    /**
     * A held direction starts a slide lasting speed frames, and the selection steps on its last
     * frame. Sliding menus take 5 frames, one fewer per repeat, with a minimum of 1.
     */
    public static final void updateScene(final long now)
    {
        final int menuId;
        if ((menuId = (sceneId == 2) ? selectedMenu : arr_bySceneMenuIds[5 + sceneId * 6]) != -128)
        {
            final int speed = Math.max(1, ((arr_iMenuType[menuId] == 1) ? 5 : 1) - repeatCount);
            if (Math.abs(moveDelta) > 0)
            {
                if (Math.abs(moveDelta) == 1)
                {
                    selectMenuItem(-menuId, wrapIndex(arr_shMenuData[menuId][1] + ((moveDelta > 0) ? 1 : -1), arr_shMenuData[menuId][3]));
                    resetSlider();
                }
                markRedraw();
                moveDelta -= signum(moveDelta);
                arr_shMenuData[menuId][10] = 1;
            }
            else
            {
                if ((keyMask & 0x550) != 0)
                {
                    ++repeatCount;
                    playSound(1);
                }
                if ((keyMask & 0x50) != 0)
                {
                    moveDelta = -speed;
                }
                else if ((keyMask & 0x500) != 0)
                {
                    moveDelta = speed;
                }
            }
        }
        switch (sceneId)
        {
            case 1:
            {
                animFrame++;
                if (animFrame >= 28)
                {
                    animFrame = 0;
                }
                // Frames 21..27 fold back to 7..13, so phase / 7 runs 0, 1, 2, 1 across the 28
                // frames.
                final int phase = animFrame >= 21 ? animFrame - 14 : animFrame;
                heroSprite = arr_shTypeSprite[pendingLevel] + phase / 7;
                if (arr_shMenuData[menuId][1] == 1)
                {
                    // The hero swims right and wraps 30 px beyond each edge. Its size follows its
                    // x: x 100 gives 6 + 100 / 16 = 12.
                    scrollX -= 5;
                    sliderX += 3;
                    if (sliderX > 206)
                    {
                        sliderX = -30;
                    }
                    pendingLevel = 6 + ((sliderX < 0 ? 30 : sliderX > 176 ? -30 : 0) + sliderX) / 16;
                    if (pendingLevel > 16)
                    {
                        pendingLevel = 16;
                    }
                }
                else
                {
                    scrollX += 7;
                    sliderX += signum(sliderDir);
                    // The two figures bounce between 36 and 46 px apart.
                    if (sliderX < 36 || sliderX > 46)
                    {
                        sliderX = sliderDir < 0 ? 36 : 46;
                        sliderDir = -signum(sliderDir);
                    }
                    partnerSprite = arr_shTypeSprite[partnerType] + phase / 7;
                }
                markRedraw();
                break;
            }
            case 4:
                // Counts toward 0 and reloads with the other sign at ±1, so the caret blinks in
                // phases of about 9 frames.
                if (Math.abs(menuState[8] += ((menuState[8] < 0) ? 1 : -1)) == 1)
                {
                    menuState[8] = (short) ((menuState[8] > 0) ? -10 : 10);
                    markDirty();
                }
                return;
            case 6:
            case 7:
                scrollTextBox(msgBox);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a menu scene. Backgrounds and labels are drawn only when dirtyBuffer is set, and the
     * menu when its repaint flag is set.
     */
    public static final void drawScene(final Graphics graphics)
    {
        paintStep = 901;
        if (dirtyBuffer)
        {
            if (sceneId == 2)
            {
                drawImageAligned(graphics, 1, 0, 0, 20, arr_iFullRect);
            }
            else if (sceneId == 1)
            {
                setClipRect(graphics, arr_iFullRect);
                graphics.setColor(3692969);
                graphics.fillRect(0, 0, 176, 204);
            }
            else
            {
                drawImageAligned(graphics, 2, 0, 0, 20, arr_iFullRect);
            }
            paintStep = 902;
            if (sceneId != 2)
            {
                final byte titleId = arr_bySceneMenuIds[sceneId * 6];
                int tabOffset = 0;
                if (sceneId == 3)
                {
                    tabOffset = hiscoreTab;
                }
                drawText(graphics, 0, titleId + tabOffset, 88, 10, 3, arr_iFullRect);
            }
            drawText(graphics, 0, arr_bySceneMenuIds[1 + sceneId * 6], 3, 201, 36, arr_iFullRect);
            drawText(graphics, 0, arr_bySceneMenuIds[2 + sceneId * 6], 175, 201, 40, arr_iFullRect);
        }
        paintStep = 903;
        final int menuId;
        if ((menuId = (sceneId == 2) ? selectedMenu : arr_bySceneMenuIds[5 + sceneId * 6]) != -128 && (arr_shMenuData[menuId][10] == 1 || dirtyBuffer))
        {
            final short[] data = arr_shMenuData[menuId];
            final byte[][] labels = arr_byLabel[menuId];
            data[10] = 0;
            paintStep = 901;
            if (arr_iMenuType[menuId] == 0)
            {
                final int[] rect = (menuId == 2) ? arr_iMenuRect : arr_iListRect;
                final int halfWidth = rectWidth(rect) / 2;
                final int halfHeight = data[7] >> 1;
                setClipRect(graphics, arr_iFullRect);
                graphics.setColor(4);
                // Highlight box on the selected row, positioned relative to the first visible row.
                graphics.drawRoundRect(rectCenterX(rect) - halfWidth, data[6] + Math.abs(data[1] - data[2]) * data[7] - 1, halfWidth << 1, halfHeight << 1, 9, 9);
                int item = data[2] * (data[0] << 1);
                for (int row = 0; row < data[5]; ++row)
                {
                    int col = 0;
                    int y = data[6] + row * data[7];
                    while (col < data[0])
                    {
                        if (labels[item] != null)
                        {
                            // A label with a value is left aligned; a label without one is
                            // centred.
                            drawBytes(graphics, 0, labels[item], 0, labels[item].length, (labels[item + 1] != null) ? (rect[0] + 8) : (rect[2] + rect[0] >> 1), y, (labels[item + 1] != null) ? 20 : 17, rect);
                        }
                        if (labels[item + 1] != null)
                        {
                            drawBytes(graphics, 0, labels[item + 1], 0, labels[item + 1].length, rect[2] - 8 - ((data[8] == 1) ? 5 : 0), y, 24, rect);
                        }
                        ++col;
                        y += data[4] / data[0];
                        item = wrapIndex(item + 2, labels.length);
                    }
                }
                if (data[8] == 1)
                {
                    drawScrollBar(graphics, makeRect(rect[2] - 2, rect[1], rect[2], rect[3]), data[3], 1, data[1]);
                }
            }
            if (arr_iMenuType[menuId] == 1)
            {
                // Label index of the current item, and of the item sliding in.
                final int current = data[1] * (data[0] << 1);
                final int next = (moveDelta == 0) ? current : wrapIndex(current + ((moveDelta < 0) ? -2 : 2), labels.length);
                // The offset follows the slide frames left, up to barWidth.
                final int shift = barWidth * moveDelta / 5;
                drawImageAligned(graphics, 1, 0, 0, 20, arr_iLabelWRect);
                if (labels[current] != null)
                {
                    drawBytes(graphics, 0, labels[current], 0, labels[current].length, rectCenterX(arr_iLabelWRect) + shift - signum(moveDelta) * barWidth, rectCenterY(arr_iLabelWRect), 3, arr_iLabelWRect);
                }
                if (current != next && labels[next] != null)
                {
                    drawBytes(graphics, 0, labels[next], 0, labels[next].length, rectCenterX(arr_iLabelWRect) + shift, rectCenterY(arr_iLabelWRect), 3, arr_iLabelWRect);
                }
                if (moveDelta < 0)
                {
                    drawCharSprite(graphics, 3, arr_iLabelARect[0], arr_iLabelARect[1], 20, arr_iLabelARect);
                }
                else if (moveDelta > 0)
                {
                    drawCharSprite(graphics, 4, arr_iLabelDRect[0], arr_iLabelDRect[1], 20, arr_iLabelDRect);
                }
                else if (moveDelta == 0)
                {
                    drawImageAligned(graphics, 1, 0, 0, 20, arr_iLabelARect);
                    drawImageAligned(graphics, 1, 0, 0, 20, arr_iLabelDRect);
                }
            }
        }
        switch (sceneId)
        {
            case 1:
            {
                // The background is tiled twice, 176 px apart, for scrolling.
                final int bgX = scrollX % 176;
                drawImageAligned(graphics, 3, bgX, 0, 0, arr_iWindowRect);
                drawImageAligned(graphics, 3, bgX - signum(scrollX) * 176, 0, 0, arr_iWindowRect);
                if (arr_shMenuData[menuId][1] == 1)
                {
                    drawSpriteSet(graphics, heroSprite, sliderX, sliderY, 1, -128, arr_iWindowRect);
                    break;
                }
                drawSpriteSet(graphics, heroSprite, 88 - (sliderX >> 1), sliderY, 0, -128, arr_iWindowRect);
                drawSpriteSet(graphics, partnerSprite, 88 + (sliderX >> 1), sliderY, 0, -128, arr_iWindowRect);
                break;
            }
            case 3:
                if (dirtyBuffer)
                {
                    for (int j = 0; j < menuState[0]; ++j)
                    {
                        final int half = menuState[1] >> 1;
                        // Rows are centred in the 169 px list that starts at y 20.
                        final int y = 20 + (169 - menuState[0] * menuState[1] >> 1) + half + j * menuState[1];
                        final int right = 172 - ((menuState[0] < 10) ? 5 : 0);
                        // The new rank is filled only on its own mode's table.
                        if (hiscoreRank == j + menuState[2] && hiscoreTab == gameMode)
                        {
                            setClipRect(graphics, makeRect(0, y - half, right, y + half));
                            graphics.setColor(16715523);
                            graphics.fillRect(0, 0, 176, 204);
                        }
                        final byte[] place = toByteString((j + menuState[2] + 1) + ".");
                        final int entry = j + menuState[2];
                        drawBytes(graphics, 0, place, 0, place.length, 3, y, 6, arr_iFullRect);
                        drawBytes(graphics, 0, arr_byHiscoreNames[hiscoreTab], arr_shHiscoreNameOfs[hiscoreTab][entry], arr_shHiscoreNameOfs[hiscoreTab][entry + 1], (right - 3 >> 1) - lineHeight(0) - 10, y, 3, arr_iFullRect);
                        final byte[] points = toByteString(String.valueOf(arr_iHiscoreScores[hiscoreTab][entry]));
                        drawBytes(graphics, 0, points, 0, points.length, right - 10, y, 10, arr_iFullRect);
                        final int levelText = 39 + arr_byHiscoreDifficulty[hiscoreTab][entry];
                        // Text 39 plus the stored difficulty. Only its first glyph is drawn.
                        drawBytes(graphics, 0, arr_byText, arr_shText[levelText], arr_shText[levelText] + 1, right, y, 10, arr_iFullRect);
                    }
                    drawScrollBar(graphics, makeRect(173, 20, 175, 189), 10, menuState[0], menuState[2]);
                }
                break;
            case 4:
            {
                if (dirtyBuffer)
                {
                    int charsetId;
                    // Glyph pages 0, 1 and 2 use texts 2, 3 and 1.
                    if (menuState[4] == 0)
                    {
                        charsetId = 2;
                    }
                    else if (menuState[4] == 1)
                    {
                        charsetId = 3;
                    }
                    else
                    {
                        charsetId = 0;
                        if (menuState[4] == 2)
                        {
                            charsetId = 1;
                        }
                    }
                    final byte[] textBytes = getTextBytes(charsetId);
                    final int rows = textBytes.length / menuState[13];
                    int extra = 0;
                    if (menuState[13] - textBytes.length % menuState[13] == 0)
                    {
                        extra = 1;
                    }
                    // One row more than the whole rows of glyphs, so the last row holds the
                    // leftover glyphs and the '^' delete cell. 26 glyphs give 4 rows of 8.
                    menuState[12] = (short) (rows + (extra + 1));
                    System.arraycopy(textBytes, 0, arr_byGlyphGrid = new byte[menuState[12] * menuState[13]], 0, textBytes.length);
                    int k = textBytes.length;
                    while (k < arr_byGlyphGrid.length)
                    {
                        // Unused cells are -1, and the cursor skips them.
                        arr_byGlyphGrid[k++] = -1;
                    }
                    // The last cell is always '^', which deletes.
                    System.arraycopy(toByteString("^"), 0, arr_byGlyphGrid, arr_byGlyphGrid.length - 1, 1);
                    int l = 0;
                    int cell = 0;
                    int y = (menuState[14] << 1) + menuState[11] + 6 + menuState[15];
                    while (l < menuState[12])
                    {
                        int col = 0;
                        while (col < menuState[13])
                        {
                            drawBytes(graphics, 0, arr_byGlyphGrid, cell++, cell, menuState[5] + menuState[9] * col++ + 3, y, 3, arr_iFullRect);
                        }
                        ++l;
                        y += menuState[10];
                    }
                    final int selected;
                    // A page with fewer cells moves the cursor back to the first cell.
                    if ((selected = menuState[0] + menuState[1] * menuState[13]) >= menuState[12] * menuState[13] || arr_byGlyphGrid[selected] == -1)
                    {
                        menuState[1] = 0;
                        menuState[0] = 0;
                    }
                }
                // The name field repaints only when its length changed.
                if (menuState[7] != menuState[6] || dirtyBuffer)
                {
                    menuState[6] = menuState[7];
                    setClipRect(graphics, arr_iFullRect);
                    graphics.setColor(4);
                    graphics.fillRect(menuState[5] - (menuState[9] >> 1) - 3, menuState[14] - 3 + menuState[15], menuState[9] * menuState[13] + 6, menuState[11] + 6);
                    graphics.setColor(4);
                    graphics.fillRect(menuState[5] - (menuState[9] >> 1), menuState[14] + menuState[15], menuState[9] * menuState[13], menuState[11]);
                    if (menuState[7] != 0)
                    {
                        drawBytes(graphics, 0, arr_byNameEntry, 0, menuState[7], 88, menuState[14] + (menuState[11] >> 1) + menuState[15], 3, arr_iFullRect);
                    }
                }
                setClipRect(graphics, arr_iFullRect);
                graphics.setColor((menuState[8] <= 0) ? 4 : 16777213);
                final short cursorX = (short) (88 + (measureBytes(0, arr_byNameEntry, 0, menuState[7]) >> 1) + 3);
                graphics.drawLine(cursorX, menuState[14] + menuState[11] - 6 + menuState[15], cursorX, menuState[14] + 6 + menuState[15]);
                // The cursor box repaints only when it moved.
                if (!(menuState[2] != menuState[0] | menuState[3] != menuState[1]) && !dirtyBuffer)
                {
                    break;
                }
                graphics.setColor(16777213);
                graphics.drawRect(menuState[5] + menuState[0] * menuState[9] - (menuState[16] >> 1) + 2, menuState[15] + menuState[1] * menuState[10] - (menuState[16] >> 1) + (menuState[14] << 1) + (menuState[11] + 6) - 1, menuState[16], menuState[16]);
                menuState[2] = menuState[0];
                menuState[3] = menuState[1];
                break;
            }
            case 6:
            case 7:
                drawTextBox(graphics, msgBox);
                break;
            default:
                break;
        }
        dirtyBuffer = false;
    }

    /**
     * Key handling in menu scenes, where index is the action index. Index 0 or 7 picks the item.
     * Index 0, 1 or 7 then queues the scene's select or back target unless a switch is already
     * queued.
     */
    public static final void onMenuAction(final int key, final int index)
    {
        final int menuId;
        if ((menuId = (sceneId == 2) ? selectedMenu : arr_bySceneMenuIds[5 + sceneId * 6]) != -128)
        {
            if (index == 0 || index == 7)
            {
                switch (menuId)
                {
                    case 0:
                    case 1:
                        // Odd entries of arr_byMenuItems hold the scene each item leads to.
                        queueScene(arr_byMenuItems[menuId][(arr_shMenuData[menuId][1] << 1) + 1]);
                        break;
                    case 2:
                        // Menu 2 picks the game mode. discardSave makes enterGame discard any saved
                        // game.
                        gameMode = arr_shMenuData[menuId][1];
                        discardSave = true;
                        queueScene(arr_byMenuItems[menuId][(arr_shMenuData[menuId][1] << 1) + 1]);
                        break;
                    case 3:
                    {
                        // Next value of the selected setting, wrapping around. Sound and vibration
                        // use value 0 for on.
                        final short value = wrapIndex(((arr_shMenuData[3][1] == 1) ? (1 - (isSoundOn() ? 1 : 0)) : ((arr_shMenuData[3][1] == 2) ? (1 - (isVibrateOn() ? 1 : 0)) : difficulty)) + 1, arr_bySettingValues[arr_shMenuData[menuId][1]].length);
                        switch (arr_shMenuData[menuId][1])
                        {
                            case 0:
                                difficulty = value;
                                break;
                            case 1:
                                setSoundOn(value == 0);
                                break;
                            case 2:
                                setVibrateOn(value == 0);
                                flushVibrate();
                                break;
                            default:
                                break;
                        }
                        // The value label of row r sits at index 2r + 1.
                        arr_byLabel[menuId][(arr_shMenuData[menuId][1] + 1) * (arr_shMenuData[menuId][0] << 1) - 1] = getTextBytes(arr_bySettingValues[arr_shMenuData[menuId][1]][value]);
                        settingsDirty = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            arr_shMenuData[menuId][10] = 1;
            markRedraw();
        }
        switch (sceneId)
        {
            case 3:
                if (index == 0)
                {
                    // Index 0 switches between the two tables.
                    hiscoreTab = (hiscoreTab + 1) % 2;
                    markRedraw();
                    break;
                }
                if (index == 4)
                {
                    menuState[2] = (short) (menuState[2] - ((menuState[2] > 0) ? 1 : 0));
                    markRedraw();
                    break;
                }
                if (index == 10)
                {
                    // Stops once the last of the 10 entries is shown.
                    menuState[2] = (short) (menuState[2] + ((10 - menuState[2] > menuState[0]) ? 1 : 0));
                    markRedraw();
                }
                break;
            case 4:
            {
                final long currentTimeMillis = System.currentTimeMillis();
                // Index 0 or 7 types the glyph under the cursor, at most once per 500 ms.
                if ((index == 0 || index == 7) && currentTimeMillis - lastKeyTime > 500L)
                {
                    final byte glyph;
                    if ((glyph = arr_byGlyphGrid[menuState[0] + menuState[1] * menuState[13]]) == toByteString("^")[0])
                    {
                        // '^' deletes the last glyph.
                        menuState[7] = (short) (menuState[7] - ((menuState[6] > 0) ? 1 : 0));
                    }
                    else if (menuState[6] < 6)
                    {
                        // Names hold at most 6 glyphs.
                        arr_byNameEntry[menuState[7]++] = glyph;
                    }
                    lastKeyTime = currentTimeMillis;
                }
                else if (index == 14)
                {
                    // Index 14 cycles through the three glyph pages.
                    menuState[4] = (short) (++menuState[4] % 3);
                    markRedraw();
                }
                else if ((keyMask & 0x550) != 0)
                {
                    paintStep = 10001;
                    // Wraps around and repeats the move until it lands on a glyph. One always
                    // exists, because the last cell is '^'.
                    do
                    {
                        int col;
                        if (isKeyDown(6))
                        {
                            col = (menuState[0] > 0) ? (menuState[0] - 1) : (menuState[13] - 1);
                        }
                        else if (isKeyDown(8))
                        {
                            col = 0;
                            if (menuState[0] < menuState[13] - 1)
                            {
                                col = menuState[0] + 1;
                            }
                        }
                        else
                        {
                            col = menuState[0];
                        }
                        menuState[0] = (short) col;
                        int row;
                        if (isKeyDown(4))
                        {
                            row = (menuState[1] > 0) ? (menuState[1] - 1) : (menuState[12] - 1);
                        }
                        else if (isKeyDown(10))
                        {
                            row = 0;
                            if (menuState[1] < menuState[12] - 1)
                            {
                                row = menuState[1] + 1;
                            }
                        }
                        else
                        {
                            row = menuState[1];
                        }
                        menuState[1] = (short) row;
                    }
                    while (arr_byGlyphGrid[menuState[0] + menuState[1] * menuState[13]] == -1);
                }
                markRedraw();
                break;
            }
            default:
                break;
        }
        if (index == 0 || index == 1 || index == 7)
        {
            final int target = (queuedSceneId == -128) ? arr_bySceneMenuIds[((index == 1) ? 1 : 0) + 3 + sceneId * 6] : queuedSceneId;
            queueScene(target);
        }
    }

    /**
     * Starts the scene-1 animation for the selected item of menu 2.
     */
    public static final void resetSlider()
    {
        final int menuId;
        if ((menuId = (sceneId == 2) ? selectedMenu : arr_bySceneMenuIds[5 + sceneId * 6]) == 2)
        {
            if (arr_shMenuData[menuId][1] == 1)
            {
                sliderX = -30;
                sliderDir = 1;
                pendingLevel = 0;
                animFrame = 0;
            }
            else
            {
                sliderX = 46;
                sliderDir = -1;
                pendingLevel = 6;
                partnerType = 16;
                animFrame = 0;
            }
            sliderY = 146;
            scrollX = 0;
        }
    }

    /**
     * RESULTSSF3 holds one record: for each mode, 10 entries of (short end offset, name bytes, int
     * score, byte difficulty). Without the store the default table is built.
     */
    public static final void loadHiscores()
    {
        System.out.println("loadHiscores");
        if (!recordExists("RESULTSSF3"))
        {
            resetHiscores();
            return;
        }
        RecordStore store = null;
        DataInputStream stream = null;
        try
        {
            store = RecordStore.openRecordStore("RESULTSSF3", false);
            // Record id 1 is the first record in a new store, and saveHiscores recreates the store
            // every time.
            stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int tab = 0; tab < 2; ++tab)
            {
                arr_shHiscoreNameOfs[tab][0] = 0;
                for (byte entry = 0; entry < 10; ++entry)
                {
                    arr_shHiscoreNameOfs[tab][entry + 1] = stream.readShort();
                    stream.read(arr_byHiscoreNames[tab], arr_shHiscoreNameOfs[tab][entry], arr_shHiscoreNameOfs[tab][entry + 1] - arr_shHiscoreNameOfs[tab][entry]);
                    arr_iHiscoreScores[tab][entry] = stream.readInt();
                    arr_byHiscoreDifficulty[tab][entry] = stream.readByte();
                }
            }
            stream.close();
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (final Exception ex)
        {
            reportError(new Exception("M.loadHiscores():: " + ex.toString()));
            System.out.println("exception:" + ex.toString());
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex2)
            {
            }
        }
    }

    /**
     * Inserts the pending rank into its table, then rewrites the store from scratch. The rank stays
     * set for scene 3, which scrolls to it and highlights it; leaving scene 3 clears it.
     */
    public static final void saveHiscores()
    {
        System.out.println("saveHiscores");
        if (!recordExists("RESULTSSF3"))
        {
            resetHiscores();
        }
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        RecordStore store = null;
        try
        {
            deleteRecord("RESULTSSF3");
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore("RESULTSSF3", true);
            for (int tab = 0; tab < 2; ++tab)
            {
                if (hiscoreRank != -128 && hiscoreTab == tab)
                {
                    // Shift the lower entries down and insert the new name at the reached rank.
                    for (int entry = 10; entry > hiscoreRank; --entry)
                    {
                        // Each following name moves down one slot by the new name's length, and
                        // the tenth name drops out. Rank 2 with a 4-glyph name gives offsets[3] =
                        // old offsets[2] + 4.
                        arr_shHiscoreNameOfs[tab][entry] = (short) (arr_shHiscoreNameOfs[tab][entry - 1] + menuState[7]);
                        // Scores and difficulties move down one slot, and the reached slot gets
                        // the new values.
                        arr_iHiscoreScores[tab][entry - 1] = entry > hiscoreRank + 1 ? arr_iHiscoreScores[tab][entry - 2] : score;
                        arr_byHiscoreDifficulty[tab][entry - 1] = (byte) (entry > hiscoreRank + 1 ? arr_byHiscoreDifficulty[tab][entry - 2] : difficultyLevel);
                    }
                    // Moves the name bytes in one overlapping copy, then writes the new name into
                    // the gap.
                    System.arraycopy(arr_byHiscoreNames[tab], arr_shHiscoreNameOfs[tab][hiscoreRank], arr_byHiscoreNames[tab], arr_shHiscoreNameOfs[tab][hiscoreRank + 1], arr_shHiscoreNameOfs[tab][10] - arr_shHiscoreNameOfs[tab][hiscoreRank + 1]);
                    System.arraycopy(arr_byNameEntry, 0, arr_byHiscoreNames[tab], arr_shHiscoreNameOfs[tab][hiscoreRank], menuState[7]);
                }
                for (byte entry = 0; entry < 10; ++entry)
                {
                    out.writeShort(arr_shHiscoreNameOfs[tab][entry + 1]);
                    out.write(arr_byHiscoreNames[tab], arr_shHiscoreNameOfs[tab][entry], arr_shHiscoreNameOfs[tab][entry + 1] - arr_shHiscoreNameOfs[tab][entry]);
                    out.writeInt(arr_iHiscoreScores[tab][entry]);
                    out.writeByte(arr_byHiscoreDifficulty[tab][entry]);
                }
            }
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            bytes.close();
            out.close();
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (final Exception ex)
        {
            reportError(new Exception("M.saveHiscores():: " + ex.toString()));
            System.out.println("exception:" + ex.toString());
            try
            {
                if (bytes != null)
                {
                    bytes.close();
                }
                if (out != null)
                {
                    out.close();
                }
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex2)
            {
            }
        }
    }

    /**
     * Fills the table with ten copies of text 50, so that text must be at most 6 glyphs to fit in
     * 60 bytes.
     */
    public static final void resetHiscores()
    {
        System.out.println("resetHiscores");
        final byte[] defaultName;
        final int length = (defaultName = getTextBytes(50)).length;
        for (int tab = 0; tab < 2; ++tab)
        {
            arr_shHiscoreNameOfs[tab][0] = 0;
            arr_byHiscoreNames[tab][0] = 0;
            for (byte entry = 0; entry < 10; ++entry)
            {
                System.arraycopy(defaultName, 0, arr_byHiscoreNames[tab], entry * length, length);
                arr_shHiscoreNameOfs[tab][entry + 1] = (short) (arr_shHiscoreNameOfs[tab][entry] + length);
                arr_iHiscoreScores[tab][entry] = 0;
                arr_byHiscoreDifficulty[tab][entry] = 0;
            }
        }
        // Keeps hiscoreRank only when no table is stored. That is the case when saveHiscores calls
        // this just before inserting.
        hiscoreRank = recordExists("RESULTSSF3") ? -128 : hiscoreRank;
    }

    /**
     * SETTINGSSF holds int difficulty, int selected menu, boolean sound and boolean vibrate. A
     * failed read keeps the current values.
     */
    public static final void loadSettings()
    {
        if (recordExists("SETTINGSSF"))
        {
            RecordStore store = null;
            DataInputStream stream = null;
            try
            {
                store = RecordStore.openRecordStore("SETTINGSSF", false);
                difficulty = (stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readInt();
                selectMenuItem(stream.readInt(), -128);
                final boolean sound = stream.readBoolean();
                final boolean vibrate = stream.readBoolean();
                setSoundOn(sound);
                setVibrateOn(vibrate);
                stream.close();
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex)
            {
                try
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                    if (store != null)
                    {
                        store.closeRecordStore();
                    }
                }
                catch (final Exception ex2)
                {
                }
            }
        }
    }

    public static final void saveSettings()
    {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        RecordStore store = null;
        try
        {
            deleteRecord("SETTINGSSF");
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            store = RecordStore.openRecordStore("SETTINGSSF", true);
            out.writeInt(difficulty);
            out.writeInt(selectedMenu);
            out.writeBoolean(isSoundOn());
            out.writeBoolean(isVibrateOn());
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            out.close();
            bytes.close();
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (final Exception ex)
        {
            reportError(new Exception("M.saveSettings():: " + ex.toString()));
            try
            {
                if (out != null)
                {
                    out.close();
                }
                if (bytes != null)
                {
                    bytes.close();
                }
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (final Exception ex2)
            {
            }
        }
    }

    /**
     * Mode 0 gets 90 s and starts at level 8 - difficulty. Lives are 3 - difficulty.
     */
    public static final void startNewGame()
    {
        score = 0;
        wave = 0;
        difficultyLevel = difficulty;
        if (gameMode == 0)
        {
            timeLeft = 90;
            pendingLevel = 8 - difficultyLevel;
        }
        lives = 3 - difficultyLevel;
        paused = false;
        freshStart = true;
        resetLevel();
    }

    /**
     * Builds a fresh level, then overwrites it from the save. loadGame appends to the targetQueue
     * that resetLevel created.
     */
    public static final void resumeGame()
    {
        pendingLevel = 6;
        resetLevel();
        loadGame();
        paused = false;
    }

    /**
     * Slot order matters: 0 is the player, 1 the helper, 2 the crate and fish start at 3.
     * updateEnemies and loadGame rely on this.
     */
    public static final void resetLevel()
    {
        objectCount = 0;
        final byte[] state;
        (state = new byte[8])[0] = (byte) pendingLevel;
        state[1] = -1;
        state[3] = 0;
        state[2] = 0;
        state[4] = 0;
        state[5] = 0;
        state[6] = 0;
        state[7] = 0;
        objState[objectCount] = state;
        final short[] anim;
        (anim = new short[5])[0] = 0;
        anim[2] = arr_shTypeSprite[state[0]];
        anim[1] = anim[2];
        anim[3] = 0;
        anim[4] = 0;
        objAnim[objectCount] = anim;
        final int[] pos;
        (pos = new int[10])[4] = 88;
        // Starts at the screen centre, (88, 102).
        pos[5] = 102;
        pos[0] = pos[4] << 12;
        pos[1] = pos[5] << 12;
        // 4096 is 1 px per tick; positions and speeds use 1/4096 px.
        pos[2] = 4096;
        pos[3] = 0;
        pos[6] = 0;
        pos[7] = 0;
        final int[] bounds = computeBounds(anim[1], 0);
        // Collision half sizes are 2 and 3 px smaller than half the sprite.
        pos[8] = (rectWidth(bounds) >> 1) - 2;
        pos[9] = (rectHeight(bounds) >> 1) - 3;
        objPos[objectCount] = pos;
        setPlayerAction(0, 0);
        objectCount++;
        // Fills slot 1, the helper.
        spawnObject(6, -1);
        // Pivot half the 1232 px world away. With the player at 100 the pivot is 716; a fish at
        // 1200 stays 1200 while the player unwraps to 1332, so the fish is 132 px to the left.
        wrapPivot = pos[4] + (pos[4] < 616 ? 616 : -616);
        playerX = projectX(pos[4], wrapPivot);
        // Slot 2 is filled directly, and objectCount then counts it.
        spawnBonus();
        objectCount++;
        targetScore = 0;
        chaserIndex = -3;
        helperTarget = -2;
        for (int i = 0; i < powerupTimers.length; ++i)
        {
            powerupTimers[i] = 0;
        }
        initStars();
        initDroplets();
        visibleObjects = new Vector();
        targetQueue = new Vector();
        hitHistory = 0;
        spawnWave();
        setupRound();
        // The top level in mode 1 grows every third wave: wave 0 at difficulty 1 gives 5, so
        // maxLevel is 11.
        final int bonusLevels = 5 + (wave - difficultyLevel) / 3;
        maxLevel = gameMode == 0 ? 16 - difficultyLevel : bonusLevels < 10 ? 6 + bonusLevels : 16;
        timeTicksCur = 0;
        timeTicksSeen = 0;
        lastSecondTime = lastTickTime;
    }

    /**
     * Sets up a gameplay scene: its sound, its message lines and its timeout from arr_byModeTicks.
     */
    public static final void enterGame()
    {
        paintStep = 4401;
        Vector lines = null;
        switch (sceneId)
        {
            case -9:
                playSound(8);
                (lines = new Vector()).addElement(getTextBytes(35));
                // Bit 1 of the player's flags flips it vertically.
                objState[0][2] |= 2;
                break;
            case -8:
                playSound(7);
                lines = splitLines(getTextBytes(30));
                break;
            case -7:
                playSound(7);
                (lines = splitLines(getTextBytes(26))).addElement(toByteString(String.valueOf(targetScore)));
                break;
            case -6:
                playSound(2);
                (lines = new Vector()).addElement(getTextBytes(33));
                break;
            case -5:
                playSound(2);
                lines = splitLines(getTextBytes(34));
                break;
            case -4:
                (lines = new Vector()).addElement(getTextBytes(31));
                break;
            case -2:
            case -1:
            {
                // Choosing a mode from the menu discards the old save.
                if (discardSave)
                {
                    deleteRecord("GAMESF");
                }
                discardSave = false;
                final boolean resume = !freshStart && recordExists("GAMESF");
                if (resume)
                {
                    resumeGame();
                }
                else if (freshStart)
                {
                    playSound(3);
                    resetLevel();
                }
                else
                {
                    playSound(3);
                    startNewGame();
                }
                // The player starts in action 1 for 3 s, or for 1 s on resume.
                setPlayerAction(1, 3 >> (resume ? 1 : 0));
                // Resuming mid-run shows one empty line.
                if (!freshStart && !bonusMode)
                {
                    (lines = new Vector()).addElement(toByteString(""));
                    break;
                }
                if (gameMode == 1)
                {
                    // From the second wave on, the wave number becomes the second line.
                    if (!bonusMode && wave != 0)
                    {
                        (lines = splitLines(getTextBytes(28))).insertElementAt(toByteString(String.valueOf(wave)), 1);
                        break;
                    }
                    (lines = new Vector()).addElement(getTextBytes(bonusMode ? 25 : 29));
                    break;
                }
                if (gameMode == 0)
                {
                    lines = splitLines(getTextBytes(32));
                }
                break;
            }
            default:
                break;
        }
        paintStep = 4402;
        releaseChaser();
        paintStep = 4403;
        if (lines != null)
        {
            arr_byScreenLines = new byte[lines.size()][];
            for (int i = 0; i < arr_byScreenLines.length; ++i)
            {
                arr_byScreenLines[i] = (byte[]) lines.elementAt(i);
            }
        }
        paintStep = 4404;
        sceneTimer = arr_byModeTicks[-sceneId];
    }

    /**
     * needsSave stores the game and selects menu 0. Game over deletes the save and selects menu 1.
     */
    public static final void leaveGame()
    {
        paintStep = 4301;
        if (needsSave)
        {
            saveGame();
            System.gc();
            selectMenuItem(1 - (recordExists("GAMESF") ? 1 : 0), 0);
            needsReload = true;
            needsSave = false;
        }
        paintStep = 4302;
        switch (sceneId)
        {
            case -9:
                deleteRecord("GAMESF");
                selectMenuItem(1, 0);
                targetQueue = null;
                needsReload = true;
                break;
            case -8:
            case -7:
                freshStart = true;
                resetLevel();
                System.gc();
                break;
            default:
                break;
        }
        paintStep = 4303;
        if (needsReload)
        {
            images[3 + gameMode] = null;
            System.gc();
            needsReload = false;
        }
    }

    /**
     * In play, index 0 toggles pause and index 1 returns to the menu after saving. Movement input
     * is ignored while stunned, dizzy or paused.
     */
    public static final void onDirectionPress(final int key, final int dirIdx)
    {
        if (sceneId == -3)
        {
            if (dirIdx == 0)
            {
                pendingPauseToggle = 1;
            }
            else if (dirIdx == 1)
            {
                queueScene(2);
                needsSave = true;
            }
        }
        final byte[] playerObj = objState[0];
        final boolean blocked = powerupTimers[0] > 0 || playerObj[1] == 2 || paused;
        final boolean confused = powerupTimers[4] > 0;
        if (sceneId != -9 && !blocked)
        {
            switch (dirIdx)
            {
                case 4:
                    // With powerup 4 active, a press is inverted unless the last inverted press on
                    // that axis went the same way. Bytes 6 and 7 hold that last direction, and
                    // applyPowerup(4) clears them.
                    if (confused && playerObj[7] >= 0)
                    {
                        playerObj[5] = 1;
                        playerObj[7] = -1;
                    }
                    else
                    {
                        playerObj[5] = -1;
                    }
                    return;
                case 6:
                    if (confused && playerObj[6] >= 0)
                    {
                        playerObj[4] = 1;
                        playerObj[6] = -1;
                    }
                    else
                    {
                        playerObj[4] = -1;
                    }
                    // Byte 2 bit 0 is the facing used by the mirrored draw.
                    playerObj[2] = 0;
                    return;
                case 8:
                    if (confused && playerObj[6] <= 0)
                    {
                        playerObj[4] = -1;
                        playerObj[6] = 1;
                    }
                    else
                    {
                        playerObj[4] = 1;
                    }
                    playerObj[2] = 1;
                    return;
                case 10:
                    if (confused && playerObj[7] <= 0)
                    {
                        playerObj[5] = -1;
                        playerObj[7] = 1;
                        return;
                    }
                    playerObj[5] = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releasing either direction of an axis stops input on that axis.
     */
    public static final void onDirectionRelease(final int key, final int index)
    {
        final byte[] playerObj = objState[0];
        if (index == 6 || index == 8)
        {
            playerObj[4] = 0;
        }
        if (index == 4 || index == 10)
        {
            playerObj[5] = 0;
        }
    }

    /**
     * One gameplay tick: per-second counters first, then pending changes, then movement and rules
     * unless paused.
     */
    public static final void tickGame(final long now)
    {
        // Catching up here makes timeTicksCur > timeTicksSeen hold only in the tick that counted a
        // new second.
        if (timeTicksCur > timeTicksSeen)
        {
            timeTicksSeen = timeTicksCur;
        }
        if (now - lastSecondTime > 1000L)
        {
            lastSecondTime = now;
            ++chaseTimer;
            ++timeTicksCur;
        }
        paintStep = 802;
        if (pendingPauseToggle != -128)
        {
            // Pause toggles only in scene -3; anywhere else this unpauses.
            paused = sceneId == -3 && !paused;
            pendingPauseToggle = -128;
        }
        final int bonusState = pendingBonusState;
        pendingBonusState = -1;
        if (bonusState != -1)
        {
            final byte[] state = objState[2];
            final short[] anim = objAnim[2];
            final int[] pos = objPos[2];
            state[0] = (byte) bonusState;
            state[1] = 5;
            // Crate states: 0 gone, 1 falling, 2 opened, 3 rising with a powerup.
            final boolean opened = state[0] == 2;
            final boolean falling = state[0] == 1;
            final boolean gone = state[0] == 0;
            anim[0] = (short) ((opened ? 1 : 0) + 4);
            anim[2] = (short) (opened ? 15 : falling ? 12 : 0);
            // A rising crate shows sprite set state[2], the powerup's index, which is the same set
            // drawGame uses for its icon.
            anim[1] = !gone && !opened && !falling ? state[2] : anim[2];
            anim[3] = 0;
            anim[4] = 0;
            final int[] bounds = computeBounds(anim[1], 0);
            pos[8] = (rectWidth(bounds) >> 1) - 1;
            pos[9] = (rectHeight(bounds) >> 1) - 1;
            if (gone)
            {
                clearHelperTarget();
            }
        }
        paintStep = 803;
        final int playerState = pendingPlayerAction;
        pendingPlayerAction = -1;
        if (playerState != -1)
        {
            final byte[] state;
            (state = objState[0])[1] = (byte) playerState;
            state[3] = (byte) pendingPlayerTimer;
            // Actions 1 and 2 end any chase and restart the player animation.
            if (state[1] == 1 || state[1] == 2)
            {
                releaseChaser();
                final short[] anim;
                (anim = objAnim[0])[1] = 0;
                anim[3] = 0;
                anim[4] = 0;
            }
        }
        final int level = pendingLevel;
        pendingLevel = -128;
        if (level >= 0)
        {
            final byte[] state = objState[0];
            final short[] anim = objAnim[0];
            final int[] pos = objPos[0];
            state[0] = (byte) level;
            anim[0] = 0;
            anim[2] = arr_shTypeSprite[state[0]];
            anim[1] = anim[2];
            anim[3] = 0;
            anim[4] = 0;
            final int[] bounds = computeBounds(anim[1], 0);
            pos[8] = (rectWidth(bounds) >> 1) - 2;
            pos[9] = (rectHeight(bounds) >> 1) - 3;
            if (gameMode == 0)
            {
                // Mode 0 target is 160 + 80 * difficulty + 40 * (level - 5), so level 6 at
                // difficulty 1 needs 280.
                levelTarget = 160 + difficultyLevel * 80 + 40 * (level - 6 + 1);
            }
            targetScore = bonusMode ? 0 : levelTarget;
            if (sceneId == -4 || sceneId == -3)
            {
                playSound(4);
            }
        }
        paintStep = 804;
        if (!paused)
        {
            // One bit per tick. respawnObject sets the newest bit.
            hitHistory = hitHistory << 1 & 0xFF;
            paintStep = 805;
            moveHero();
            paintStep = 806;
            // At full speed 30720 the player sits 44 px behind the centre, showing more of what
            // lies ahead.
            bgOffsetX = 88 + -objPos[0][2] * 44 / 30720;
            paintStep = 807;
            if (powerupTimers[7] > 0)
            {
                updateHelper();
            }
            paintStep = 808;
            visibleObjects.removeAllElements();
            updateEnemies();
            paintStep = 809;
            updateBonus();
            paintStep = 810;
            if (sceneId == -3)
            {
                int hits = 0;
                // Clears the lowest set bit on each pass, counting hits in the last eight ticks.
                for (int bits = hitHistory & 0xFF; bits != 0; bits &= bits - 1)
                {
                    ++hits;
                }
                if (hits >= 3)
                {
                    hitHistory = 0;
                    queueScene(-4);
                }
            }
            paintStep = 811;
            if (gameMode == 0 || bonusMode)
            {
                if (timeLeft > 0)
                {
                    // Runs once per second.
                    if (timeTicksCur > timeTicksSeen)
                    {
                        --timeLeft;
                        hudDirtyFlags |= 2;
                    }
                }
                else if (gameMode == 0 && sceneId != -5)
                {
                    // hurtPlayer handles the time-out: it adds time and starts scene -5.
                    hurtPlayer();
                }
                else if (bonusMode && sceneId != -7)
                {
                    queueScene(-7);
                }
            }
            paintStep = 812;
            if (sceneTimer == 0)
            {
                switch (sceneId)
                {
                    case -9:
                        hiscoreRank = -128;
                        // Scans upward to the best place whose stored score does not exceed this
                        // one. Scores of 100 or less never rank.
                        for (byte rank = 9; rank >= 0 && score > 100; --rank)
                        {
                            if (arr_iHiscoreScores[gameMode][rank] <= score)
                            {
                                hiscoreRank = rank;
                            }
                        }
                        queueScene(hiscoreRank != -128 ? 4 : 2);
                        break;
                    case -8:
                        // Up to 9 lives, then continues as scene -7.
                        if (lives < 9)
                        {
                            ++lives;
                        }
                        // fall through
                    case -7:
                        ++wave;
                        needsSave = true;
                        setupRound();
                        // setupRound has already set bonusMode for the new wave, which selects -2
                        // or -1.
                        queueScene(-1 - (bonusMode ? 1 : 0));
                        break;
                    case -6:
                    case -5:
                    case -4:
                        queueScene(-3);
                        break;
                    case -2:
                    case -1:
                        if (freshStart)
                        {
                            freshStart = false;
                        }
                        queueScene(-3);
                        break;
                    default:
                        break;
                }
            }
        }
        paintStep = 813;
        markDirty();
    }

    /**
     * Draws play, but nothing while an overlay redraw is pending. Order: background, decorations,
     * objects, helper, player, crate, droplets, powerup icons, texts, HUD.
     */
    public static final void drawGame(final Graphics graphics)
    {
        if (needRedraw)
        {
            return;
        }
        final int offset;
        final int bgX = (offset = bgOffsetX - objPos[0][4]) % 176;
        drawImageAligned(graphics, 3 + gameMode, bgX, 0, 0, arr_iGameRect);
        drawImageAligned(graphics, 3 + gameMode, -signum(offset) * 176 + bgX, 0, 0, arr_iGameRect);
        for (int i = 0; i < arr_iStars.length; i += 3)
        {
            final int screenX;
            if ((screenX = screenX(arr_shCharsW[arr_iStars[i + 2]], arr_iStars[i])) != Integer.MIN_VALUE)
            {
                // Anchor 33 is the bottom centre.
                drawCharSprite(graphics, 6 + arr_iStars[i + 2], screenX, arr_iStars[i + 1], 33, arr_iGameRect);
            }
        }
        for (int j = 0; j < visibleObjects.size(); ++j)
        {
            final int[] array = (int[]) visibleObjects.elementAt(j);
            drawSpriteSet(graphics, array[0], array[1], array[2], array[3], -128, arr_iGameRect);
        }
        if (powerupTimers[7] > 0)
        {
            final byte[] state = objState[1];
            final int[] pos = objPos[1];
            final short[] anim = objAnim[1];
            final int screenX;
            if ((screenX = screenX(pos[8], pos[4])) != Integer.MIN_VALUE)
            {
                drawSpriteSet(graphics, anim[1], screenX, pos[5], state[2], -128, arr_iGameRect);
            }
        }
        final byte[] playerState = objState[0];
        final int[] playerPos = objPos[0];
        drawSpriteSet(graphics, objAnim[0][1], bgOffsetX, playerPos[5], playerState[2], -128, arr_iGameRect);
        if (objState[2][0] != 0)
        {
            final int[] pos = objPos[2];
            final short[] anim = objAnim[2];
            final int screenX;
            if ((screenX = screenX(pos[8], pos[4])) != Integer.MIN_VALUE)
            {
                drawSpriteSet(graphics, anim[1], screenX, pos[5], 0, -128, arr_iGameRect);
            }
        }
        for (int k = 0; k < 15; ++k)
        {
            final int base = k * 3;
            final int speed = arr_iDroplets[base + 2];
            // Droplets rise 1 to 2 px per tick and wrap sideways around the world.
            final int y = arr_iDroplets[base + 1] -= speed;
            if (arr_iDroplets[base] < 0)
            {
                arr_iDroplets[base] += 5046272;
            }
            else if (arr_iDroplets[base] > 5046272)
            {
                arr_iDroplets[base] -= 5046272;
            }
            // Above y 14 a droplet restarts at the bottom (194) at a random x.
            if (arr_iDroplets[base + 1] < 57344)
            {
                arr_iDroplets[base] = randomRange(0, 5046272);
                arr_iDroplets[base + 1] = 794624;
                arr_iDroplets[base + 2] = randomRange(4096, 8192);
            }
            // Later frames are used as the droplet rises.
            final int stage = (794624 - y) / 99474;
            int frame = 0;
            if (stage > 0)
            {
                frame = stage;
            }
            final int screenX;
            if ((screenX = screenX(arr_shCharsW[20 + frame], (arr_iDroplets[base] += randomRange(-speed, speed)) >> 12)) != Integer.MIN_VALUE)
            {
                drawCharSprite(graphics, 20 + frame, screenX, y >> 12, 3, arr_iGameRect);
            }
        }
        int iconY = 24;
        for (int l = 0; l < 12; ++l)
        {
            if (powerupTimers[l] != 0)
            {
                if (!paused)
                {
                    // Unless paused, positive timers lose one per second and negative ones gain
                    // one per drawn frame.
                    if (powerupTimers[l] > 0 && timeTicksCur > timeTicksSeen)
                    {
                        --powerupTimers[l];
                    }
                    else if (powerupTimers[l] < 0)
                    {
                        ++powerupTimers[l];
                    }
                }
                if (powerupTimers[l] != 0)
                {
                    drawSpriteSet(graphics, l, 15, iconY, 0, 20, arr_iGameRect);
                }
                if (powerupTimers[l] > 0)
                {
                    final byte[] digits = toByteString(String.valueOf(powerupTimers[l]));
                    drawBytes(graphics, 0, digits, 0, digits.length, 25, iconY, 6, arr_iFullRect);
                }
                // Icons stack every 24 px.
                iconY += 24;
            }
        }
        if (sceneId == -3)
        {
            if (paused)
            {
                drawText(graphics, 0, 27, 88, 102, 3, arr_iFullRect);
            }
            drawText(graphics, 0, 24, 3, 203, 36, arr_iFullRect);
            drawText(graphics, 0, 20, 172, 203, 40, arr_iFullRect);
        }
        else
        {
            drawLines(graphics, 0, arr_byScreenLines, 88, 102, 3, arr_iFullRect);
        }
        drawHud(graphics);
    }

    /**
     * Player physics per tick, in 1/4096 px. X speed goes up to 30720 (7.5 px) and is never below
     * 4096 in magnitude, so the player always drifts; y speed goes up to 12288. Powerup 3 doubles
     * every acceleration and brake.
     */
    public static final void moveHero()
    {
        final int[] pos = objPos[0];
        final byte[] state = objState[0];
        final boolean stunned = powerupTimers[0] > 0 || state[1] == 2;
        final boolean over = sceneId == -9;
        final int shiftX = (powerupTimers[3] > 0 ? 1 : 0) + 9;
        final int shiftY = (powerupTimers[3] > 0 ? 1 : 0) + 8;
        final int inputX = state[4] < 0 ? -state[4] : state[4];
        final int speedX = pos[2] < 0 ? -pos[2] : pos[2];
        final int dirX = signum(pos[2]);
        if (inputX > 0 && !stunned && !over)
        {
            final int wantX = signum(state[4]);
            if (dirX * wantX == -1)
            {
                // Input against the motion brakes by 17 << 9 = 8704 per tick.
                pos[2] -= dirX * (17 << shiftX);
            }
            else if (speedX < 30720)
            {
                final int step = 10 << shiftX;
                final int room = 30720 - speedX;
                pos[2] += wantX * (room <= step ? room : step);
            }
        }
        else if (speedX > 4096)
        {
            final int step = 5 << shiftX;
            final int excess = speedX - 4096;
            pos[2] -= dirX * (excess <= step ? excess : step);
        }
        else
        {
            // Keeps drifting 1 px per tick the way the player faces.
            pos[2] = (state[2] & 1) == 0 ? -4096 : 4096;
        }
        if (over)
        {
            // Game over floats the player up.
            pos[3] = -(6 << shiftY);
        }
        else
        {
            final int inputY = state[5] < 0 ? -state[5] : state[5];
            final int speedY = pos[3] < 0 ? -pos[3] : pos[3];
            final int dirY = signum(pos[3]);
            if (inputY > 0 && !stunned)
            {
                final int wantY = signum(state[5]);
                if (dirY * wantY == -1)
                {
                    pos[3] -= dirY * (16 << shiftY);
                }
                else if (speedY < 12288)
                {
                    final int step = 11 << shiftY;
                    final int room = 12288 - speedY;
                    pos[3] += wantY * (room <= step ? room : step);
                }
            }
            else if (speedY > 0)
            {
                final int step = 6 << shiftY;
                pos[3] -= dirY * (speedY <= step ? speedY : step);
            }
        }
        if (powerupTimers[4] > 0)
        {
            // Confusion makes the hero wobble sideways to its movement.
            if ((pos[2] < 0 ? -pos[2] : pos[2]) > 0)
            {
                if (randomRange(0, 1) == 0)
                {
                    pos[1] -= pos[2] >> 2;
                }
                else
                {
                    pos[1] += pos[2] >> 2;
                }
                final int drift = pos[2] >> 2;
                int push;
                if (pos[2] > 0)
                {
                    push = drift;
                }
                else
                {
                    push = 0;
                    if (pos[2] < 0)
                    {
                        push = -drift;
                    }
                }
                pos[0] = pos[0] - push;
            }
            else if ((pos[3] < 0 ? -pos[3] : pos[3]) > 0)
            {
                if (randomRange(0, 1) == 0)
                {
                    pos[0] -= pos[3] >> 2;
                }
                else
                {
                    pos[0] += pos[3] >> 2;
                }
                final int drift = pos[3] >> 2;
                int push;
                if (pos[3] > 0)
                {
                    push = drift;
                }
                else
                {
                    push = 0;
                    if (pos[3] < 0)
                    {
                        push = -drift;
                    }
                }
                pos[1] = pos[1] - push;
            }
        }
        pos[0] += pos[2];
        pos[1] += pos[3];
        updateObjectPos(0);
        // The player's action timer counts seconds, then returns to action 0.
        if (state[3] > 0)
        {
            if (timeTicksCur > timeTicksSeen)
            {
                state[3]--;
            }
            if (state[3] == 0)
            {
                setPlayerAction(0, 0);
            }
        }
        wrapPivot = pos[4] + (pos[4] < 616 ? 616 : -616);
        playerX = projectX(pos[4], wrapPivot);
        final boolean dizzy = state[1] == 2;
        // Animation modes: 3 hurt, 4 held while stunned, 5 dizzy, 2 normal.
        final int mode = state[1] == 1 ? 3 : powerupTimers[0] > 0 ? 4 : dizzy ? 5 : 2;
        animate(objAnim[0], pos[2], mode);
    }

    public static final void setPlayerAction(final int action, final int timer)
    {
        if (action != -128)
        {
            pendingPlayerAction = action;
            pendingPlayerTimer = timer;
        }
    }

    /**
     * Player hurt. Acts only in play, and not while already in action 1 or about to enter it. Mode
     * 0 drops a level and ends the game below level 6; mode 1 loses a life or ends the bonus
     * round.
     */
    public static final void hurtPlayer()
    {
        final byte[] core = objState[0];
        if (sceneId == -3 && core[1] != 1 && pendingPlayerAction != 1)
        {
            int result = 1;
            final byte level = core[0];
            if (gameMode == 0)
            {
                pendingLevel = level - 1;
                if (pendingLevel < 6)
                {
                    pendingLevel = 6;
                    queueScene(-9);
                    setPlayerAction(0, 3);
                    result = 0;
                }
                else
                {
                    // Costs 5 + 5 * difficulty seconds but leaves at least that much: with a
                    // penalty of 10, 30 s become 20 and 15 s become 10.
                    final int penalty = 5 + difficultyLevel * 5;
                    if (timeLeft > penalty)
                    {
                        final int rest = timeLeft - penalty;
                        timeLeft -= penalty <= rest ? penalty : rest;
                    }
                    else if (timeLeft == 0)
                    {
                        // Reached on time-out. Adds 33 - 10 * difficulty s and shows scene -5
                        // instead of -6.
                        timeLeft += 33 - 10 * difficultyLevel;
                        result = 2;
                    }
                }
                hudDirtyFlags |= 2;
            }
            else if (gameMode == 1)
            {
                if (bonusMode)
                {
                    queueScene(-7);
                    result = 0;
                }
                else
                {
                    --lives;
                    if (lives <= 0)
                    {
                        queueScene(-9);
                        setPlayerAction(0, 3);
                        result = 0;
                    }
                    hudDirtyFlags |= 2;
                }
            }
            if (result > 0)
            {
                setPlayerAction(1, 3);
                powerupTimers[0] = 0;
                // Result 1 shows scene -6 and result 2 shows scene -5.
                queueScene(-5 - ((result == 1) ? 1 : 0));
            }
        }
    }

    /**
     * Fills the slots after the crate. Outside bonus mode, 17 random fish plus 5 fixed ones bring
     * the count to 25, the size of objPos. extra shifts fish from small types (0..4) to larger
     * ones (6..16).
     */
    public static final void spawnWave()
    {
        if (bonusMode)
        {
            for (int i = 0; i < 12 - difficultyLevel; ++i)
            {
                spawnObject(randomRange(0, 4), -1);
            }
            for (int i = 0; i < 3 + difficultyLevel; ++i)
            {
                spawnObject(16, -1);
            }
            return;
        }
        int n = 0;
        final int extra = gameMode == 1 ? (wave + difficultyLevel) / 3 : difficultyLevel;
        while (n++ < 12 - extra)
        {
            spawnObject(randomRange(0, 4), -1);
        }
        int j = 0;
        while (j++ < 5 + extra && objectCount < 25)
        {
            spawnObject(randomRange(6, 16), -1);
        }
        spawnObject(6, -1);
        spawnObject(16, -1);
        spawnObject(19, -1);
        spawnObject(5, -1);
        spawnObject(17, -1);
    }

    /**
     * Puts a new object of type into slot index, reusing that slot's arrays, or appends it when
     * index < 0. The place is random, 352..880 px ahead of objPos[0][4] around the world.
     */
    public static final void spawnObject(final int type, final int index)
    {
        final boolean isNew = index < 0;
        final int slot = isNew ? objectCount : index;
        final byte[] state;
        (state = isNew ? new byte[3] : objState[slot])[0] = (byte) type;
        state[1] = -1;
        state[2] = 0;
        final short[] anim = isNew ? new short[5] : objAnim[slot];
        // Types 0..5 use animation set 1, 6..16 set 0, 17 and 18 set 2, and 19 set 3.
        int animSet = 1;
        if (type >= 6)
        {
            animSet = 0;
            if (type > 16)
            {
                animSet = (type == 19 ? 1 : 0) + 2;
            }
        }
        anim[0] = (short) animSet;
        anim[2] = arr_shTypeSprite[type];
        anim[1] = anim[2];
        anim[3] = 0;
        anim[4] = 0;
        final int[] pos;
        (pos = isNew ? new int[10] : objPos[slot])[4] = randomDistantX(objPos[0][4]);
        pos[5] = randomRange(24, 194);
        pos[0] = pos[4] << 12;
        pos[1] = pos[5] << 12;
        pos[2] = 0;
        pos[3] = 0;
        pos[6] = 0;
        pos[7] = 0;
        final int[] bounds = computeBounds(anim[1], 0);
        pos[8] = (rectWidth(bounds) >> 1) - 2;
        pos[9] = (rectHeight(bounds) >> 1) - 3;
        if (isNew)
        {
            objState[slot] = state;
            objAnim[slot] = anim;
            objPos[slot] = pos;
            ++objectCount;
            System.out.println("m_iObjCount: " + objectCount);
        }
    }

    /**
     * 352..880 px beyond x around the 1232 px world, so at least 352 px away either way and
     * outside the 176 px view.
     */
    public static final int randomDistantX(final int x)
    {
        final int start = x + 352;
        return randomRange(start, start + 528) % 1232;
    }

    /**
     * Fish behaviour, collisions and the draw list for slots 3 and up. Powerup 1 stops fish
     * movement. state[1]: -1 choose, 0 cruise, 1 wander, 2 chase, 4 frozen, 5 flee the player, 6
     * struggle, 7 rise.
     */
    public static final void updateEnemies()
    {
        final int count = objectCount;
        final byte[] playerState = objState[0];
        final int[] playerPos = objPos[0];
        for (int i = 3; i < count; ++i)
        {
            final byte[] state = objState[i];
            final short[] anim = objAnim[i];
            final int[] pos = objPos[i];
            final byte type = state[0];
            final byte playerLevel = playerState[0];
            final byte playerMode = playerState[1];
            final int playerWorldX = playerPos[4];
            final int playerWorldY = playerPos[5];
            if (powerupTimers[1] <= 0)
            {
                final boolean hard = difficultyLevel != 0;
                final boolean smaller = type < playerLevel;
                final boolean bigger = type > playerLevel;
                boolean free = true;
                if (targetQueue.size() > 0 && (hard && smaller || bigger) && type < 17 && state[1] != 2)
                {
                    // Fish react to a nearby struggling fish: small ones flee, big ones hunt it.
                    final int pivot = pos[4] + (pos[4] < 616 ? 616 : -616);
                    final int x = projectX(pos[4], pivot);
                    for (int k = 0; k < targetQueue.size(); ++k)
                    {
                        final int targetId = ((Integer) targetQueue.elementAt(k)).intValue();
                        final int[] targetPos = objPos[targetId];
                        final int dx = x - projectX(targetPos[4], pivot);
                        final int dy = pos[5] - targetPos[5];
                        final int adx = dx < 0 ? -dx : dx;
                        final int ady = dy < 0 ? -dy : dy;
                        // Reacts to the first struggling fish in range that is below y 24.
                        if (targetPos[5] >= 24 && adx < 176 && ady < 170)
                        {
                            pos[6] = targetPos[4];
                            pos[7] = targetPos[5];
                            pos[2] = targetPos[5] == pos[5] ? randomRange(18432, 36864) : 18432;
                            pos[3] = targetPos[4] == pos[4] ? randomRange(12288, 24576) : 12288;
                            // Smaller fish flee (negative limit); bigger ones head for it.
                            final int moved = moveObject(i, smaller ? -1232 : 1232, 170);
                            final int distX = moved >> 12;
                            final int distY = moved & 0xFFF;
                            final int reachX = pos[8] + targetPos[8];
                            final int reachY = pos[9] + targetPos[9];
                            final int mask;
                            // A bigger fish eats it when sprite part 1 or 3 overlaps.
                            if (bigger && distX <= reachX && distY <= reachY && (((mask = collisionMask(i, targetId)) & 2) > 0 || (mask & 8) > 0))
                            {
                                respawnObject(targetId, randomRange(0, 1) == 0 ? 5 : 17, 1);
                            }
                            free = false;
                            state[1] = -1;
                            break;
                        }
                    }
                }
                if (free)
                {
                    final int dx = playerX - projectX(pos[4], wrapPivot);
                    final int dy = playerWorldY - pos[5];
                    final int adx = dx < 0 ? -dx : dx;
                    final int ady = dy < 0 ? -dy : dy;
                    // Every 8 s the chase is reset and one new chaser may be rolled.
                    if (chaseTimer > 8)
                    {
                        releaseChaser();
                        chaseTimer = 0;
                        chaseReady = true;
                        debugChance = -100;
                    }
                    // Only a fish bigger than the player with type up to 17, or type 19, within a
                    // screen of the player, and only one chaser at a time.
                    if (chaseReady && (playerLevel < type && type <= 17 || type == 19) && chaserIndex == -3 && ady < 170 && adx < 176)
                    {
                        if (rollChance(1))
                        {
                            state[1] = 2;
                            pos[2] = bonusMode ? 18432 : randomRange(6144, 18432);
                            pos[3] = bonusMode ? 12288 : randomRange(4096, 12288);
                            chaserIndex = i;
                            debugChaseResult = 1;
                        }
                        else
                        {
                            debugChaseResult = 0;
                        }
                        chaseReady = false;
                        chaseTimer = 0;
                    }
                    // Smaller fish within 88 by 85 px may flee 176 px past the player to its far
                    // side.
                    if (type < playerLevel && state[1] != 5 && state[1] != 4 && ady < 85 && adx < 88 && rollChance(2))
                    {
                        final int pivot = playerPos[4] + (playerPos[4] < 616 ? 616 : -616);
                        final int side = projectX(pos[4], pivot) - projectX(playerPos[4], pivot);
                        pos[6] = playerPos[4] + (side > 0 ? 176 : -176);
                        pos[7] = pos[5];
                        pos[2] = 18432;
                        pos[3] = 0;
                        state[1] = 5;
                    }
                    if (state[1] == -1)
                    {
                        final int cruise = randomRange(12288, 18432);
                        // Wanders to a spot, sometimes toward the player when it is one to two
                        // screens away on both axes; otherwise cruises horizontally.
                        if (rollChance(4))
                        {
                            if (playerLevel < type && type < 17 && rollChance(3) && 176 < adx && adx < 352 && 170 < ady && ady < 340)
                            {
                                pos[6] = playerWorldX;
                                pos[7] = playerWorldY;
                            }
                            else
                            {
                                pos[6] = randomDistantX(pos[4]);
                                pos[7] = randomRange(24, 194);
                            }
                            state[1] = 1;
                            pos[2] = randomRange(6144, 18432);
                            pos[3] = randomRange(4096, 12288);
                        }
                        else
                        {
                            pos[6] = randomDistantX(pos[4]);
                            pos[7] = pos[5];
                            pos[2] = cruise;
                            pos[3] = 0;
                            state[1] = 0;
                        }
                    }
                    else if (state[1] != 0 && state[1] != 1 && state[1] != 5)
                    {
                        if (state[1] == 2)
                        {
                            pos[6] = playerPos[4];
                            pos[7] = playerPos[5];
                            // A chaser that loses range gives up.
                            if (moveObject(i, 176, 170) < 0)
                            {
                                releaseChaser();
                                chaseTimer = 0;
                                chaseReady = true;
                            }
                        }
                        else if (state[1] == 4)
                        {
                            // State 4 uses pos[3] as the seconds left.
                            if (timeTicksCur > timeTicksSeen)
                            {
                                pos[3]--;
                            }
                            if (pos[3] == 0)
                            {
                                state[1] = -1;
                            }
                        }
                        else if (state[1] == 6)
                        {
                            final int moved = moveObject(i, 1232, 170);
                            // The struggle swim ends on reaching its x, and the fish then rises 3
                            // px per tick.
                            if (moved >> 12 == 0)
                            {
                                state[1] = 7;
                                pos[3] = -12288;
                            }
                        }
                        else if (state[1] == 7)
                        {
                            pos[1] += pos[3];
                            if (pos[1] < 0)
                            {
                                // On leaving the top it becomes type 17 and leaves targetQueue.
                                respawnObject(i, 17, 1);
                            }
                        }
                    }
                    else
                    {
                        final int moved = moveObject(i, 1232, 170);
                        final int distX = moved >> 12;
                        // Cruise and flee end on reaching x; wander ends on reaching x or y.
                        if ((state[1] == 0 || state[1] == 5) && distX == 0 || state[1] == 1 && (distX == 0 || (moved & 0xFFF) == 0))
                        {
                            state[1] = -1;
                        }
                    }
                }
                updateObjectPos(i);
            }
            final boolean hit;
            if (playerMode != 1 && sceneId != -9 && sceneId != -5)
            {
                hit = collides(i, 0);
            }
            else
            {
                hit = false;
            }
            if (hit)
            {
                // Types 5, 17 and 18 are handled by which sprite parts touch; other types by size.
                if (type != 17 && type != 18 && type != 5)
                {
                    if (type == 19)
                    {
                        // Type 19 counts only when a part overlaps. It is eaten while powerup 2
                        // runs; otherwise the player turns dizzy for 3 s.
                        if (collisionMask(0, i) > 0)
                        {
                            if (powerupTimers[2] > 0)
                            {
                                respawnObject(i, type, 2);
                            }
                            else if (playerMode != 2)
                            {
                                setPlayerAction(2, 3);
                            }
                        }
                    }
                    else if (playerLevel < type && powerupTimers[2] <= 0)
                    {
                        // A bigger fish hurts unless powerup 2 runs; otherwise the fish is eaten.
                        hurtPlayer();
                    }
                    else
                    {
                        respawnObject(i, type, 2);
                    }
                }
                else
                {
                    final int mask = collisionMask(0, i);
                    final boolean bite = (mask & 4) != 0;
                    final boolean touch = (mask & 2) != 0 || (mask & 8) != 0 || bite;
                    // Part 4 hurts.
                    if ((mask & 0x10) != 0)
                    {
                        hurtPlayer();
                    }
                    else if ((playerLevel <= 7 && touch || bite) && type != 18)
                    {
                        // A player at level 7 or below touching it, or a bite at part 2, makes it
                        // struggle.
                        targetQueue.addElement(new Integer(i));
                        respawnObject(i, 18, 6);
                    }
                    else if (touch && playerLevel > 7)
                    {
                        final byte next;
                        if (type != 18 && type != 5 && type != 17)
                        {
                            next = type;
                        }
                        else
                        {
                            next = randomRange(0, 1) == 0 ? (byte) 5 : (byte) 17;
                        }
                        respawnObject(i, next, 3);
                    }
                }
            }
            else if (type != 5 && powerupTimers[11] > 0 && type <= playerState[0] && collides(i, -1))
            {
                // Powerup 11 freezes fish no bigger than the player within 44 by 51 px for 3 s.
                if (state[1] != 4)
                {
                    state[1] = 4;
                }
                pos[3] = 3;
            }
            final int screenX;
            if ((screenX = screenX(pos[8], pos[4])) != Integer.MIN_VALUE)
            {
                final boolean frozen = state[1] == 4 && type < 17;
                int animSet = 1;
                if (type >= 6)
                {
                    animSet = 0;
                    if (type > 16)
                    {
                        animSet = (type == 19 ? 1 : 0) + 2;
                    }
                }
                int mode;
                if (powerupTimers[1] <= 0 && !paused)
                {
                    mode = 1;
                    if (animSet != 3)
                    {
                        mode = frozen ? 5 : 2;
                    }
                }
                else
                {
                    mode = 4;
                }
                // Frozen fish use mode 5, set 3 loops, and the rest ping-pong. All of them hold
                // while powerup 1 runs or the game is paused.
                animate(anim, pos[2], mode);
                final int[] entry = {anim[1], screenX, pos[5], state[2]};
                visibleObjects.addElement(entry);
            }
        }
    }

    /**
     * Re-creates object index as type at a new place. Flags: 1 removes it from targetQueue, 2
     * scores it as eaten (only in scenes -3 and -6), 4 keeps its place and starts a struggle swim.
     */
    public static final void respawnObject(final int index, final int type, final int flags)
    {
        if ((flags & 1) > 0)
        {
            int k = 0;
            while (k < targetQueue.size())
            {
                if (((Integer) targetQueue.elementAt(k)).intValue() == index)
                {
                    targetQueue.removeElementAt(k);
                    // Not advancing after a removal also catches repeated ids.
                    continue;
                }
                ++k;
            }
        }
        if ((flags & 2) != 0 && (sceneId == -3 || sceneId == -6))
        {
            boolean playEat = false;
            final byte level = objState[0][0];
            final int diff = level - type;
            final int gap = diff < 0 ? -diff : diff;
            int bonus = 0;
            if (gap > difficultyLevel)
            {
                bonus = gap - difficultyLevel;
            }
            // 10 points plus 5 for each level of difference beyond difficultyLevel. Level 10
            // eating type 3 at difficulty 1 scores 10 + 5 * 6 = 40.
            final int points = 10 + 5 * bonus;
            score += points;
            if (bonusMode)
            {
                targetScore += points;
            }
            else if (targetScore > 0)
            {
                targetScore -= points;
            }
            hudDirtyFlags |= 1;
            if (!bonusMode && targetScore <= 0)
            {
                targetScore = 0;
                if (level < maxLevel)
                {
                    pendingLevel = level + 1;
                }
                else if (gameMode == 1)
                {
                    queueScene(-8);
                }
                else
                {
                    playEat = true;
                }
            }
            else
            {
                playEat = true;
            }
            if (gameMode == 0)
            {
                // Mode 0 adds (10 - 5 * difficulty + 2 * bonus) / 4 s, at least 1. A bonus of 6 at
                // difficulty 1 adds 4 s.
                final int extraTime = 10 - 5 * difficultyLevel + 2 * bonus >> 2;
                timeLeft = timeLeft + (extraTime > 0 ? extraTime : 1);
                hudDirtyFlags |= 2;
            }
            if (playEat)
            {
                playSound(5);
            }
            if (helperTarget == index)
            {
                clearHelperTarget();
            }
            if (chaserIndex == index)
            {
                releaseChaser();
                chaseTimer = 0;
                chaseReady = true;
            }
        }
        final byte[] state = objState[index];
        final int[] pos = objPos[index];
        // Saved before spawnObject overwrites them.
        final byte flip = state[2];
        final int x = pos[4];
        final int y = pos[5];
        hitHistory = (hitHistory << 1 | 1) & 0xFF;
        spawnObject(type, index);
        if ((flags & 4) > 0)
        {
            final boolean facing = (flip & 1) > 0;
            state[1] = 6;
            state[2] = flip;
            pos[4] = x;
            pos[5] = y;
            pos[0] = pos[4] << 12;
            pos[1] = pos[5] << 12;
            pos[2] = 18432;
            pos[3] = 0;
            // 176 px in the facing direction. Adding 1232 keeps the value non-negative.
            pos[6] = (pos[4] + (facing ? 176 : -176) + 1232) % 1232;
            pos[7] = pos[5];
        }
    }

    /**
     * First object the helper should take: the rising crate, or a small fish (type < 5) within 88
     * by 85 px of the helper or 44 by 42 px of the player. Returns -2 when none.
     */
    public static final int findHelperTarget()
    {
        final int[] playerPos = objPos[0];
        final int[] helperPos;
        final int helperX = projectX((helperPos = objPos[1])[4], wrapPivot);
        for (int i = 2; i < objectCount; ++i)
        {
            final int[] pos = objPos[i];
            final byte[] state = objState[i];
            final int x = projectX(pos[4], wrapPivot);
            if (i == 2 && state[0] == 3 || i >= 3 && state[0] < 5)
            {
                final int dx1 = helperX - x;
                final int dy1 = helperPos[5] - pos[5];
                final int dx2 = playerX - x;
                final int dy2 = playerPos[5] - pos[5];
                if ((dx1 < 0 ? -dx1 : dx1) < 88 && (dy1 < 0 ? -dy1 : dy1) < 85 || (dx2 < 0 ? -dx2 : dx2) < 44 && (dy2 < 0 ? -dy2 : dy2) < 42)
                {
                    return i;
                }
            }
        }
        return -2;
    }

    /**
     * Steps anim once. Modes: 0 plays once and holds, 1 loops, 2 ping-pongs, 3 ping-pongs with the
     * sprite hidden for part of each frame, 4 freezes, 5 uses the frames 3 past the base plus one
     * more. At or below the set's slow speed each frame lasts the full delay, at or above the fast
     * speed a quarter, in between half; set 0 at speed 10000 holds each frame 7 >> 1 = 3 ticks.
     */
    public static final void animate(final short[] anim, final int velocity, final int mode)
    {
        if (mode != 4)
        {
            final boolean alt = mode == 5;
            final short set = anim[0];
            final int frames = arr_iStepTable[(set << 2) + 3] + (alt ? 1 : 0);
            // A ping-pong over 3 frames runs 0, 1, 2, 1.
            final int cycle = mode != 1 && mode != 0 ? frames - 1 << 1 : frames;
            final int speed = velocity < 0 ? -velocity : velocity;
            final int slow = arr_iStepTable[set << 2];
            final int fast = arr_iStepTable[(set << 2) + 1];
            final int delay = arr_iStepTable[(set << 2) + 2];
            int shift = 1;
            if (slow >= speed || speed >= fast)
            {
                shift = fast <= speed ? 2 : 0;
            }
            final int frameTime;
            final int half = (frameTime = delay >> shift) >> 1;
            anim[4]++;
            if (anim[4] < (half >= 2 ? half : 2) && mode == 3)
            {
                anim[1] = -128;
                return;
            }
            if (anim[4] > frameTime - 1)
            {
                anim[4] = 0;
                final short frame = anim[3];
                int hold = 0;
                if (mode == 0 && anim[3] > cycle - 2)
                {
                    hold = 1;
                }
                anim[3] = (short) (frame + (1 - hold));
            }
            int frame;
            if (anim[3] > cycle - 1)
            {
                if (mode == 0)
                {
                    frame = anim[3];
                }
                else
                {
                    frame = 0;
                    anim[3] = 0;
                }
            }
            else
            {
                frame = anim[3] > frames - 1 ? cycle - anim[3] : anim[3];
            }
            anim[1] = (short) (anim[2] + (alt ? 3 : 0) + frame);
        }
    }

    /**
     * Wraps x around the 1232 px world (5046272 in 1/4096 px) and refreshes the pixel position.
     * The player also bounces off y 24 and 194 at half speed, so y 20 becomes 28.
     */
    public static final void updateObjectPos(final int index)
    {
        final int[] pos;
        if ((pos = objPos[index])[0] < 0)
        {
            pos[0] += 5046272;
        }
        else if (pos[0] > 5046272)
        {
            pos[0] -= 5046272;
        }
        if (index == 0)
        {
            if (pos[1] < 98304)
            {
                pos[1] = 196608 - pos[1];
                pos[3] = -(pos[3] >> 1);
            }
            else if (pos[1] > 794624)
            {
                pos[1] = 1589248 - pos[1];
                pos[3] = -(pos[3] >> 1);
            }
        }
        pos[4] = pos[0] >> 12;
        pos[5] = pos[1] >> 12;
    }

    /**
     * Resets the crate to fall from the top at a random x at 1.5 px per tick. A new crate's last
     * powerup is -128, so any type may come first.
     */
    public static final void spawnBonus()
    {
        final boolean isNew = objState[2] == null;
        final byte[] state = isNew ? new byte[4] : objState[2];
        if (isNew)
        {
            state[2] = -128;
            state[3] = -128;
        }
        state[1] = 5;
        state[0] = 1;
        final short[] anim;
        (anim = isNew ? new short[5] : objAnim[2])[0] = 4;
        anim[2] = 12;
        anim[1] = anim[2];
        anim[3] = 0;
        anim[4] = 0;
        final int[] pos;
        (pos = isNew ? new int[10] : objPos[2])[4] = randomRange(0, 1232);
        pos[5] = 0;
        pos[0] = pos[4] << 12;
        pos[1] = pos[5] << 12;
        pos[2] = 0;
        pos[3] = 6144;
        pos[6] = 0;
        pos[7] = 0;
        final int[] bounds = computeBounds(anim[1], 0);
        pos[8] = (rectWidth(bounds) >> 1) - 1;
        pos[9] = (rectHeight(bounds) >> 1) - 3;
        if (isNew)
        {
            objPos[2] = pos;
            objAnim[2] = anim;
            objState[2] = state;
        }
    }

    public static final void setPendingBonus(final int bonusState)
    {
        pendingBonusState = bonusState;
    }

    /**
     * Crate per tick. Gone: waits state[1] seconds, then falls again. Falling: opens at the bottom
     * once its frame is 13, and hitting the player hurts and opens it. Opened: lifts 17 px after
     * frame 2 and rises with a random powerup. Rising: the player collects it in play.
     */
    public static final void updateBonus()
    {
        final byte[] state = objState[2];
        final short[] anim = objAnim[2];
        final int[] pos = objPos[2];
        final boolean playerStunned = objState[0][1] == 1;
        switch (state[0])
        {
            case 0:
                if (state[1] > 0 && timeTicksCur > timeTicksSeen)
                {
                    state[1]--;
                }
                else if (state[1] <= 0)
                {
                    spawnBonus();
                }
                return;
            case 1:
                pos[1] += 6144;
                updateObjectPos(2);
                if (pos[5] >= 194 && anim[1] == 13)
                {
                    setPendingBonus(2);
                    return;
                }
                animate(anim, 0, 2);
                if (!playerStunned && collides(2, 0))
                {
                    hurtPlayer();
                    setPendingBonus(2);
                }
                return;
            case 2:
                animate(anim, 0, 0);
                if (anim[3] > 2)
                {
                    pos[1] -= 69632;
                    state[2] = (byte) pickRandomType();
                    setPendingBonus(3);
                }
                if (!playerStunned && collides(2, 0))
                {
                    hurtPlayer();
                }
                return;
            case 3:
                pos[1] -= 6144;
                pos[0] += randomRange(-1, 1) << 12;
                updateObjectPos(2);
                if (pos[5] < 0)
                {
                    setPendingBonus(0);
                }
                if (!playerStunned && sceneId == -3 && collides(2, 0))
                {
                    applyPowerup(state[2]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Box test of object index against otherIndex, or against a fixed 44 by 51 px area around the
     * player when otherIndex < 0. X values are compared on the unwrapped ring.
     */
    public static final boolean collides(final int index, final int otherIndex)
    {
        if (index >= 0)
        {
            final boolean withPlayer = otherIndex == 0;
            final int[] pos = objPos[index];
            int other = 0;
            if (otherIndex >= 0)
            {
                other = otherIndex;
            }
            final int[] otherPos = objPos[other];
            final int halfW = pos[8];
            final int otherHalfW = otherIndex < 0 ? 44 : otherPos[8];
            final int reachY = pos[9] + (otherIndex < 0 ? 51 : otherPos[9]);
            final int dy;
            if (((dy = pos[5] - otherPos[5]) < 0 ? -dy : dy) <= reachY)
            {
                final int pivot = otherIndex >= 0 && !withPlayer ? otherPos[4] + (otherPos[4] < 616 ? 616 : -616) : wrapPivot;
                final int x = projectX(pos[4], pivot);
                final int otherX = otherIndex >= 0 && !withPlayer ? projectX(otherPos[4], pivot) : playerX;
                final int dx;
                final int adx = (dx = x - otherX) < 0 ? -dx : dx;
                int reachX;
                if (withPlayer)
                {
                    // Fish facing each other touch sooner than fish swimming the same way.
                    final boolean flipA = (objState[index][2] & 1) != 0;
                    final boolean flipB = (objState[otherIndex][2] & 1) != 0;
                    final boolean left = x < otherX;
                    final boolean right = x > otherX;
                    // With half widths 10 and 8 the reach is 18, 10 or 13.
                    if (!flipA && flipB && right || flipA && !flipB && left)
                    {
                        reachX = halfW + otherHalfW;
                    }
                    else if (!flipA && flipB && left || flipA && !flipB && right)
                    {
                        reachX = halfW >= otherHalfW ? halfW : otherHalfW;
                    }
                    else
                    {
                        reachX = 3 * (halfW + otherHalfW) >> 2;
                    }
                }
                else
                {
                    reachX = halfW + otherHalfW;
                }
                if (adx <= reachX)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bit k is set when part k of otherIndex's sprite overlaps index's box. The player's box is
     * centred on playerX.
     */
    public static final int collisionMask(final int index, final int otherIndex)
    {
        if (index >= 0 && otherIndex >= 0)
        {
            final boolean fromPlayer = index == 0;
            final int[] pos = objPos[index];
            final int[] otherPos = objPos[otherIndex];
            final int pivot = fromPlayer ? wrapPivot : pos[4] + (pos[4] < 616 ? 616 : -616);
            final int x = fromPlayer ? playerX : projectX(pos[4], pivot);
            final int otherX = projectX(otherPos[4], pivot);
            final int[] box = makeRect(x - pos[8], pos[5] - pos[9], x + pos[8], pos[5] + pos[9]);
            final short[] anim = objAnim[otherIndex];
            final byte[] state = objState[otherIndex];
            int part = 0;
            int mask = 0;
            short ch;
            for (int k = arr_shSprIdx[anim[1]]; (ch = arr_shSprChar[k]) >= 0; ++k)
            {
                final short width = arr_shCharsW[ch];
                final int left = (state[2] & 1) > 0 ? otherX - (width + (arr_bySprOfsX[k] << 1)) : otherX;
                if (!isEmptyRect(intersectRect(box, offsetRect(makeRect(0, 0, width, arr_shCharsH[ch]), left + arr_bySprOfsX[k], otherPos[5] + arr_bySprOfsY[k], null), null)))
                {
                    mask |= 1 << part;
                }
                ++part;
            }
            return mask;
        }
        return 0;
    }

    /**
     * New powerup type, never the same as the last one. Mode 0 picks from 0..11 but never 8, mode
     * 1 from 0..9, and bonus mode always gives 10.
     */
    public static final int pickRandomType()
    {
        final byte[] state = objState[2];
        if (!bonusMode)
        {
            do
            {
                state[2] = (byte) randomRange(0, gameMode == 0 ? 11 : 9);
            }
            while (gameMode == 0 && state[2] == 8 || state[2] == state[3]);
        }
        else
        {
            state[2] = 10;
        }
        state[3] = state[2];
        return state[2];
    }

    /**
     * Applies powerup type, extends its timer and makes the crate vanish. Type 9 applies another
     * random powerup, which also runs this tail.
     */
    public static final void applyPowerup(final int type)
    {
        final byte level = objState[0][0];
        switch (type)
        {
            case 4:
                if (powerupTimers[4] <= 0)
                {
                    final byte[] state = objState[0];
                    objState[0][7] = 0;
                    state[6] = 0;
                }
                break;
            case 5:
                if (level > 6)
                {
                    pendingLevel = level - 1;
                }
                break;
            case 6:
                if (level < 16)
                {
                    pendingLevel = level + 1;
                }
                break;
            case 7:
                if (powerupTimers[7] <= 0)
                {
                    // The helper appears 20 px right of and 10 px below the player.
                    spawnObject(6, 1);
                    final int[] pos;
                    (pos = objPos[1])[0] = objPos[0][0] + 81920;
                    pos[1] = objPos[0][1] + 40960;
                    clearHelperTarget();
                }
                break;
            case 8:
                if (lives < 9)
                {
                    ++lives;
                }
                hudDirtyFlags |= 2;
                break;
            case 9:
                applyPowerup(pickRandomType());
                break;
            case 10:
                if (bonusMode)
                {
                    timeLeft += 10;
                    break;
                }
                timeLeft += 20;
                break;
            default:
                break;
        }
        powerupTimers[type] += powerupDurations[type];
        setPendingBonus(0);
        playSound(0);
    }

    /**
     * Moves object index toward (pos[6], pos[7]) by at most its speed, never past the target; a
     * negative rangeX moves away, in x only. Returns -1 when the target is rangeX or more px away
     * in x, or rangeY or more in y. Otherwise it returns the distances before the move as
     * (dx << 12) + dy, so 30 and 5 give 122885.
     */
    public static final int moveObject(final int index, final int rangeX, final int rangeY)
    {
        final int[] pos = objPos[index];
        final byte[] state = objState[index];
        final boolean flee = rangeX < 0;
        final int limitX = flee ? (-rangeX) : rangeX;
        final int pivot = pos[6] + ((pos[6] < 616) ? 616 : -616);
        final int dx = flee ? (projectX(pos[4], pivot) - projectX(pos[6], pivot)) : (projectX(pos[6], pivot) - projectX(pos[4], pivot));
        final int dy = pos[7] - pos[5];
        final int adx = (dx < 0) ? (-dx) : dx;
        final int ady = (dy < 0) ? (-dy) : dy;
        // Faces the way it moves. dx 0 keeps the old facing.
        byte facing = 0;
        if (dx >= 0)
        {
            facing = 1;
            if (dx <= 0)
            {
                facing = state[2];
            }
        }
        state[2] = facing;
        if (adx < limitX && ady < rangeY)
        {
            final int limit = adx << 12;
            final int stepX = pos[2] <= limit ? pos[2] : limit;
            int moveX;
            if (dx > 0)
            {
                moveX = stepX;
            }
            else
            {
                moveX = 0;
                if (dx < 0)
                {
                    moveX = -stepX;
                }
            }
            pos[0] = pos[0] + moveX;
            if (!flee)
            {
                final int limitY = ady << 12;
                final int stepY = pos[3] <= limitY ? pos[3] : limitY;
                int moveY;
                if (dy > 0)
                {
                    moveY = stepY;
                }
                else
                {
                    moveY = 0;
                    if (dy < 0)
                    {
                        moveY = -stepY;
                    }
                }
                pos[1] = pos[1] + moveY;
            }
            return (adx << 12) + (ady & 0xFFF);
        }
        return -1;
    }

    /**
     * Helper per tick. It heads for the object findHelperTarget picks and takes it on contact;
     * otherwise it loiters near the player and hurries when more than 88 by 85 px away.
     */
    public static final void updateHelper()
    {
        paintStep = 80201;
        final int[] pos = objPos[1];
        final byte[] state = objState[1];
        final int[] playerPos;
        final int px = (playerPos = objPos[0])[4];
        final int py = playerPos[5];
        helperTarget = findHelperTarget();
        if (helperTarget != -2)
        {
            paintStep = 80211;
            final int[] targetPos = objPos[helperTarget];
            // For the crate, the powerup type is in state[2].
            final byte targetType = objState[helperTarget][helperTarget == 2 ? 2 : 0];
            paintStep = 80212;
            pos[2] = 30720;
            pos[3] = 12288;
            pos[6] = targetPos[4];
            pos[7] = targetPos[5];
            paintStep = 80212;
            final int moved = moveObject(1, 1232, 170);
            final int distX = moved >> 12;
            final int distY = moved & 0xFFF;
            paintStep = 80216;
            final int reachX = pos[8] + targetPos[8];
            final int reachY = pos[9] + targetPos[9];
            if (distX <= reachX && distY <= reachY)
            {
                if (helperTarget == 2)
                {
                    applyPowerup(targetType);
                }
                else
                {
                    hitHistory = hitHistory << 1 & 0xFF;
                    respawnObject(helperTarget, targetType, 2);
                }
                clearHelperTarget();
            }
        }
        else
        {
            final int dx = playerX - projectX(pos[4], wrapPivot);
            final int dy = py - pos[5];
            if (((dx < 0) ? (-dx) : dx) > 88 || ((dy < 0) ? (-dy) : dy) > 85)
            {
                pos[2] = 36864;
                pos[3] = 24576;
            }
            if (state[1] == 3)
            {
                paintStep = 80204;
                pos[6] = (randomRange(px - 44, px + 44) + 1232) % 1232;
                pos[7] = randomRange(py - 42, py + 42);
                paintStep = 80205;
                if (pos[7] < 24)
                {
                    pos[7] = 24;
                }
                else if (pos[7] > 194)
                {
                    pos[7] = 194;
                }
                paintStep = 80206;
                pos[2] = randomRange(30720, 30720);
                pos[3] = randomRange(12288, 12288);
                state[1] = 1;
            }
            else
            {
                final int moved;
                if (state[1] == 1 && ((moved = moveObject(1, 1232, 170)) >> 12 == 0 || (moved & 0xFFF) == 0))
                {
                    state[1] = 3;
                }
            }
        }
        updateObjectPos(1);
        paintStep = 80221;
        animate(objAnim[1], pos[2], 2);
    }

    public static final void clearHelperTarget()
    {
        helperTarget = -2;
        objState[1][1] = 3;
    }

    public static final void releaseChaser()
    {
        if (chaserIndex != -3)
        {
            objState[chaserIndex][1] = -1;
        }
        chaserIndex = -3;
    }

    /**
     * HUD strip of 14 px. A full redraw sets all flags.
     */
    public static final void drawHud(final Graphics graphics)
    {
        if (dirtyBuffer)
        {
            setClipRect(graphics, arr_iFullRect);
            graphics.setColor(85);
            graphics.fillRect(0, 0, 176, 14);
            if (gameMode == 1)
            {
                drawCharSprite(graphics, 5, 163, 8, 10, arr_iFullRect);
            }
            hudDirtyFlags = 7;
        }
        else if (hudDirtyFlags <= 0)
        {
            return;
        }
        if ((hudDirtyFlags & 1) > 0)
        {
            final byte[] text = toByteString(score + " / " + targetScore);
            final int width = measureBytes(0, text, 0, text.length) + 8;
            setClipRect(graphics, arr_iFullRect);
            graphics.setColor(85);
            graphics.fillRect(3, 0, width, 14);
            drawBytes(graphics, 0, text, 0, text.length, 3, 7, 6, arr_iFullRect);
        }
        if ((hudDirtyFlags & 2) > 0)
        {
            setClipRect(graphics, arr_iFullRect);
            graphics.setColor(85);
            if (gameMode != 0 && !bonusMode)
            {
                final byte[] text = toByteString(String.valueOf(lives));
                graphics.fillRect(162, 0, 10, 14);
                drawBytes(graphics, 0, text, 0, text.length, 172, 7, 10, arr_iFullRect);
            }
            else
            {
                int minutes = 0;
                if (timeLeft > 0)
                {
                    minutes = timeLeft / 60;
                }
                int seconds = 0;
                if (timeLeft > 0)
                {
                    seconds = timeLeft % 60;
                }
                // 75 s shows as "01 : 15".
                final byte[] text = toByteString((minutes < 10 ? "0" : "") + minutes + " : " + (seconds < 10 ? "0" : "") + seconds);
                final int width = measureBytes(0, text, 0, text.length) + 6;
                graphics.fillRect(172 - width, 0, width, 14);
                drawBytes(graphics, 0, text, 0, text.length, 172, 7, 10, arr_iFullRect);
            }
        }
        if (debugMode)
        {
            drawString(graphics, 0, debugChance + "/" + chaseTimer + "/" + debugChaseResult, 88, 0, 17, arr_iFullRect);
        }
        hudDirtyFlags = 0;
    }

    /**
     * Fills 30 triples from the end down: 5 decorations of 4..8 just above y 194, 15 of 0..3 just
     * below it, and the rest cycling through 9..14. Each x is placed from the previous one by
     * randomDistantX.
     */
    public static final void initStars()
    {
        int i = 29;
        int lane = 0;
        int j = 0;
        for (; j < 5 && i >= 0; --i, ++j)
        {
            lane = randomDistantX(lane);
            arr_iStars[3 * i] = lane;
            arr_iStars[3 * i + 1] = 194 - randomRange(1, 8);
            arr_iStars[3 * i + 2] = 4 + j;
        }
        int k = 0;
        for (; k < 15 && i >= 0; --i, ++k)
        {
            lane = randomDistantX(lane);
            arr_iStars[3 * i] = lane;
            arr_iStars[3 * i + 1] = 194 + randomRange(1, 8);
            arr_iStars[3 * i + 2] = randomRange(0, 3);
        }
        int n = 0;
        while (i >= 0)
        {
            lane = randomDistantX(lane);
            arr_iStars[3 * i] = lane;
            arr_iStars[3 * i + 1] = 194 + randomRange(-8, 8);
            arr_iStars[3 * i + 2] = 9 + n;
            --i;
            int next = 0;
            if (n < 5)
            {
                next = n + 1;
            }
            n = next;
        }
    }

    public static final void initDroplets()
    {
        for (int i = 0; i < 15; ++i)
        {
            final int n = i * 3;
            arr_iDroplets[n] = randomRange(0, 5046272);
            arr_iDroplets[n + 1] = randomRange(98304, 794624);
            arr_iDroplets[n + 2] = randomRange(4096, 8192);
        }
    }

    /**
     * GAMESF record: mode, difficulty, score, lives and wave (mode 1 only), the 12 powerup timers,
     * targetScore, bgOffsetX, pendingLevel, chaserIndex, helperTarget, timeLeft, the queue size
     * and ids, the object count, and per object 10 ints, 5 shorts and its state bytes. loadGame
     * must read in the same order.
     */
    public static final void saveGame()
    {
        deleteRecord("GAMESF");
        RecordStore open = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try
        {
            open = RecordStore.openRecordStore("GAMESF", true);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // A write error deletes the store, so that no empty save is offered.
            try
            {
                dataOutputStream.writeInt(gameMode);
                dataOutputStream.writeInt(difficultyLevel);
                dataOutputStream.writeInt(score);
                if (gameMode == 1)
                {
                    dataOutputStream.writeInt(lives);
                    dataOutputStream.writeInt(wave);
                }
                dataOutputStream.write(powerupTimers);
                dataOutputStream.writeInt(targetScore);
                dataOutputStream.writeInt(bgOffsetX);
                dataOutputStream.writeInt(pendingLevel);
                dataOutputStream.writeInt(chaserIndex);
                dataOutputStream.writeInt(helperTarget);
                dataOutputStream.writeInt(timeLeft);
                final int size = targetQueue.size();
                dataOutputStream.writeInt(size);
                for (int i = 0; i < size; ++i)
                {
                    dataOutputStream.writeInt(((Integer) targetQueue.elementAt(i)).intValue());
                }
                dataOutputStream.writeInt(objectCount);
                for (int j = 0; j < objectCount; ++j)
                {
                    for (int k = 0; k < 10; ++k)
                    {
                        dataOutputStream.writeInt(objPos[j][k]);
                    }
                    for (int l = 0; l < 5; ++l)
                    {
                        dataOutputStream.writeShort(objAnim[j][l]);
                    }
                    dataOutputStream.write(objState[j]);
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                open.addRecord(byteArray, 0, byteArray.length);
            }
            catch (final Exception ex)
            {
                open.closeRecordStore();
                open = null;
                deleteRecord("GAMESF");
            }
            byteArrayOutputStream.close();
            dataOutputStream.close();
            if (open != null)
            {
                open.closeRecordStore();
            }
        }
        catch (final Exception ex2)
        {
            reportError(new Exception("G.saveGame():: " + ex2.toString()));
            try
            {
                if (byteArrayOutputStream != null)
                {
                    byteArrayOutputStream.close();
                }
                if (dataOutputStream != null)
                {
                    dataOutputStream.close();
                }
                if (open != null)
                {
                    open.closeRecordStore();
                }
            }
            catch (final Exception ex3)
            {
            }
        }
    }

    /**
     * Reads GAMESF in saveGame's order. State sizes come from the slot: 8 bytes for slot 0, 4 for
     * slot 2 and 3 otherwise.
     */
    public static final void loadGame()
    {
        RecordStore open = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try
        {
            open = RecordStore.openRecordStore("GAMESF", false);
            byteArrayInputStream = new ByteArrayInputStream(open.getRecord(1));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            try
            {
                gameMode = dataInputStream.readInt();
                difficultyLevel = dataInputStream.readInt();
                score = dataInputStream.readInt();
                if (gameMode == 1)
                {
                    lives = dataInputStream.readInt();
                    wave = dataInputStream.readInt();
                }
                dataInputStream.read(powerupTimers);
                targetScore = dataInputStream.readInt();
                bgOffsetX = dataInputStream.readInt();
                pendingLevel = dataInputStream.readInt();
                chaserIndex = dataInputStream.readInt();
                helperTarget = dataInputStream.readInt();
                timeLeft = dataInputStream.readInt();
                final int queued = dataInputStream.readInt();
                for (int i = 0; i < queued; ++i)
                {
                    targetQueue.addElement(new Integer(dataInputStream.readInt()));
                }
                final int stored = dataInputStream.readInt();
                objectCount = 0;
                for (int j = 0; j < stored; ++j)
                {
                    final int[] pos = new int[10];
                    for (int k = 0; k < 10; ++k)
                    {
                        pos[k] = dataInputStream.readInt();
                    }
                    objPos[objectCount] = pos;
                    final short[] anim = new short[5];
                    for (int l = 0; l < 5; ++l)
                    {
                        anim[l] = dataInputStream.readShort();
                    }
                    objAnim[objectCount] = anim;
                    int stateLength;
                    if (objectCount == 0)
                    {
                        stateLength = 8;
                    }
                    else
                    {
                        stateLength = (objectCount == 2 ? 1 : 0) + 3;
                    }
                    final byte[] state = new byte[stateLength];
                    dataInputStream.read(state);
                    objState[objectCount] = state;
                    ++objectCount;
                }
            }
            catch (final Exception ex)
            {
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            if (open != null)
            {
                open.closeRecordStore();
            }
        }
        catch (final Exception ex2)
        {
            reportError(new Exception("G.loadGame():: " + ex2.toString()));
            try
            {
                if (byteArrayInputStream != null)
                {
                    byteArrayInputStream.close();
                }
                if (dataInputStream != null)
                {
                    dataInputStream.close();
                }
                if (open != null)
                {
                    open.closeRecordStore();
                }
            }
            catch (final Exception ex3)
            {
            }
        }
    }

    // Unwraps a world x (0..1231) so that it lies on the same side as the pivot.
    public static final int projectX(final int x, final int pivot)
    {
        if (x >= pivot)
        {
            return x;
        }
        return x + 1232;
    }

    /**
     * Screen x of worldX, or Integer.MIN_VALUE when it lies more than margin px outside the 176 px
     * view.
     */
    public static final int screenX(final int margin, final int worldX)
    {
        final int x = projectX(worldX, wrapPivot) - playerX + bgOffsetX;
        if (-margin <= x && x <= 176 + margin)
        {
            return x;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Percentage roll for a behaviour: 1 chase, 2 flee, 3 head for the player, 4 wander. It rolls
     * only in play, while the player is neither hurt nor dizzy. Pressure rises with level in mode
     * 0, or with wave in mode 1, and with difficulty: level 10 at difficulty 1 gives 15 * 4 / 10 +
     * 2 - 3 = 5, and a chase then has 5 * 8 + 2 * 2000 / 1000 = 44 % at score 2000.
     */
    public static final boolean rollChance(final int behaviour)
    {
        final byte[] state;
        final byte level = (state = objState[0])[0];
        if (sceneId == -3 && state[1] != 2 && state[1] != 1)
        {
            int chance = 0;
            final int pressure = gameMode == 0 ? 15 * (level - 6) / 10 + (difficultyLevel << 1) - 2 - 1 : (wave + difficultyLevel << 1) - 2 - 1;
            switch (behaviour)
            {
                case 1:
                    if (gameMode == 0)
                    {
                        chance = pressure * 8 + (1 << difficultyLevel) * score / 1000;
                    }
                    else if (gameMode == 1)
                    {
                        chance = bonusMode ? 100 : pressure * 4;
                    }
                    debugChance = chance;
                    break;
                case 2:
                    if (gameMode == 0)
                    {
                        chance = timeLeft < 180 && score < 5000 ? pressure * 5 : 100;
                        break;
                    }
                    if (gameMode == 1)
                    {
                        int value = 0;
                        if (!bonusMode)
                        {
                            value = pressure * 2;
                        }
                        chance = value;
                    }
                    break;
                case 3:
                    if (gameMode == 0)
                    {
                        chance = timeLeft < 180 && score < 5000 ? pressure * 10 : 100;
                        break;
                    }
                    if (gameMode == 1)
                    {
                        chance = bonusMode ? 100 : pressure * 4;
                    }
                    break;
                case 4:
                    chance = 34 + pressure;
                    break;
                default:
                    break;
            }
            return randomRange(1, 100) <= chance;
        }
        return false;
    }

    /**
     * Splits into lines at byte -2 or when the width would pass 161 px.
     */
    public static final Vector splitLines(final byte[] text)
    {
        final Vector vector = new Vector();
        final int length = text.length;
        int startIdx = 0;
        int totalLength = 0;
        for (int i = 0; i <= length; ++i)
        {
            if (i == length || (totalLength += measureBytes(0, text, i, i + 1)) > 161 || text[i] == -2)
            {
                final byte[] dest = new byte[i - startIdx];
                System.arraycopy(text, startIdx, dest, 0, dest.length);
                vector.addElement(dest);
                // A break byte is dropped, and a char that passes the width starts the next line.
                startIdx = (i == length || text[i] == -2) ? i + 1 : i;
                totalLength = (startIdx == i) ? measureBytes(0, text, i, i + 1) : 0;
            }
        }
        return vector;
    }

    /**
     * In mode 1, every third wave is a 60 s bonus round starting at level 9 with powerup 11. The
     * target is 100 + 50 * difficulty + 25 * wave.
     */
    public static final void setupRound()
    {
        if (gameMode == 1)
        {
            if (wave > 0 && wave % 3 == 0)
            {
                pendingLevel = 9;
                timeLeft = 60;
                powerupTimers[11] = 60;
                bonusMode = true;
            }
            else
            {
                pendingLevel = 6;
                bonusMode = false;
            }
            levelTarget = 100 + difficultyLevel * 50 + 25 * wave;
        }
    }

    /**
     * Runs the effect for a matched key sequence index. Returns true for indexes 0..10.
     */
    public static final boolean applyCheat(final int index)
    {
        switch (index)
        {
            case 0:
                if (gameMode == 1 && !paused)
                {
                    queueScene(-8);
                }
                return true;
            case 1:
                if (gameMode == 1)
                {
                    applyPowerup(8);
                }
                return true;
            case 2:
                applyPowerup(6);
                return true;
            case 3:
                if (gameMode == 0)
                {
                    applyPowerup(10);
                }
                return true;
            case 4:
                if (gameMode == 0)
                {
                    applyPowerup(11);
                }
                return true;
            case 5:
                applyPowerup(2);
                return true;
            case 6:
                applyPowerup(1);
                return true;
            case 7:
                applyPowerup(7);
                return true;
            case 8:
                score += 1000;
                return true;
            case 9:
                debugMode = !debugMode;
                return true;
            case 10:
                applyPowerup(3);
                return true;
            default:
                return false;
        }
    }

    public GameScreen()
    {
        // Queues the loader before the frame thread starts.
        queueScene(0);
        new Thread(this).start();
        new Thread(Midlet.getInstance()).start();
        setFullScreenMode(true);
    }
}
