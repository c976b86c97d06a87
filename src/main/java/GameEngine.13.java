/*
 * Drives a Canvas game loop and supplies shared helpers for input, random numbers, angles and 8.8
 * fixed-point math. startEngine queues run through Display.callSerially; each run repaints, waits
 * out the rest of the frame and queues itself again, so paint normally runs once per frame and,
 * through dispatchMessage, runs the current screen's setup, update and draw steps. Key callbacks
 * collect bits into latches that paint copies into per-frame pressed, released and held masks,
 * which the query methods then read. All state is static and shared, and a negative canvasState
 * ends the loop and destroys the MIDlet.
 */
import com.nokia.mid.ui.DeviceControl;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so that run can be handed to Display.callSerially, which makes run execute
 * on the UI thread between paints.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    public static int level;
    public static boolean state3;
    private static int savedMode;
    public static int gameMode;
    private static int lastScreenId;
    public static boolean dirty2;
    private static boolean firstRun;
    public static int animFrame;
    private static int pendingAction;
    private static int backTransition;
    private static int bottomMessage;
    private static boolean messageVisible;
    private static int[] cellY;
    private static byte[] byteBuffer;
    private static byte[] levelTable;
    private static int nextScreen;
    private static byte[] slotFlags;
    private static int[] actorTimers;
    private static int nextState;
    private static boolean confirmPending;
    private static boolean backPressed;
    private static int dialogType;
    private static int keyCode;
    private static String statusText;
    private static int dialogX;
    private static boolean dirty3;
    private static byte[] blockFlagsC;
    private static byte[] blockFlagsA;
    public static int currentPlayer;
    private static short[][][] levelTiles;
    private static Sprite[] animationSets;
    private static short[][] collisionMap;
    private static short[][] attackMap;
    private static Animation[] actors;
    private static int actionTimer;
    private static int lastTrack;
    private static int lastTrackAlt;
    private static long lastFrameTime;
    static boolean idleFlag;
    static int fightLevel;
    public static int gameTicks;
    public static boolean dirtyScreen;
    private static short[][] bonusTableA;
    private static short[][] bonusTableB;
    public static boolean fullscreenFlag;
    private static Animation currentMenu;
    public static boolean clipEnabledFlag;
    private static boolean flagH;
    private static boolean flagI;
    private static int[][] hudCells;
    private static boolean canGoBack;
    private static String errorText;
    public static Sprite[] layers;
    private static String helpText;
    private static String message2;
    private static int barWidth;
    private static short[] angleTable;
    private static boolean needsRedraw;
    private static int frameCounter2;
    private static int lastFrameCounter;
    private static Animation currentActor;
    private static int mapWidth;
    private static int mapHeight;
    private static int[][] cellPositions;
    private static int[][] cellSizes;
    private static byte[][] stringTable;
    public static Graphics screenGraphics = null;
    private static Graphics gameGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean clipEnabled;
    /**
     * Negative means stopped: run then releases data and destroys the MIDlet, and startEngine may
     * start the loop again. Zero or above means the loop is running.
     */
    private static int canvasState;
    private static long startTime;
    private static boolean forceRedraw;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static Display display;
    private static boolean inPaint;
    private static MIDlet midlet;
    /**
     * Target frame length for run's pacing. At 62 ms a frame the loop aims for about 16 frames a
     * second.
     */
    private static int frameMillis = 62;
    private long lastFrameTime2;
    /**
     * When zero or more, this replaces the adaptive pacing: 0 only yields the thread, and a
     * positive value is a fixed sleep in milliseconds.
     */
    private static int sleepMillis = -1;
    static int frameDeltaMs;
    private static long lastTime;
    private static int totalElapsed;
    private static int totalFrames;
    static boolean clipActive = false;
    private static String commandNames = null;
    /**
     * Per-frame snapshots of the latches below, taken at the start of each paint. They stay
     * constant for the whole frame, so every query inside one frame sees the same input.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int prevHeldKeys;
    /**
     * Filled by keyPressed and keyReleased between frames and cleared once paint has copied them,
     * so each press or release is reported for one frame only.
     */
    private static int pressedLatch;
    private static int releasedLatch;
    /**
     * While positive, all input is discarded every frame. Integer.MAX_VALUE never counts down, so
     * input stays blocked until something else changes the value.
     */
    private static int shakeTimer;
    private static Hashtable keyMap;
    private static Hashtable buttonToKey;
    /**
     * Number of key bits that lastPressedKey and lastHeldKey scan, covering bits 0 to 24.
     */
    private static int keyBits = 25;
    private static Random random;
    static int resultX;
    static int resultY;
    private static int[] levelIds;
    /**
     * Angle units per full turn. Because it is a power of two, sinTable can wrap angles with a bit
     * mask; 90 degrees comes out as 64 units.
     */
    private static int angleScale = 256;
    static final int angle90 = degreesScaled(90);
    static final int angle180 = degreesScaled(180);
    static final int angle270 = degreesScaled(270);
    static final int angle360 = degreesScaled(360);
    /**
     * 256/360 in 8.8 fixed point: (256 << 9) / 360 = 364, plus 1 gives 365, and shifting right by
     * 1 gives 182.
     */
    private static final int fixedHalf = fixedDivide(256, 360);
    private static byte[] archiveBytes;
    private static byte[] dataB;
    private static byte[][] dataRows;
    private static byte[] dataC;

    /**
     * Seeds two background objects in row 2 of the shared tables. cellPositions holds x, cellSizes
     * holds y, and stringTable[2] stores per object the animation at obj, current frame at obj+2,
     * frame count at obj+4, tick counter at obj+6 and ticks per frame at obj+8.
     */
    private static void initBackgroundObjects(int unused) {
        for (int obj = 0; obj < 2; obj++) {
            for (int k = 0; k < 1; k++) {
                // Object 0 starts in the left half of the map and object 1 in the right half. With
                // mapWidth 200, object 1 gets x = 100 plus 0 to 99.
                cellPositions[2][obj] = obj * mapWidth / 2 + randomRange(0, mapWidth / 2);
                cellSizes[2][obj] = 0 * mapHeight + randomRange(0, mapHeight);
                stringTable[2][obj] = (byte) randomRange(0, 7);
                stringTable[2][obj + 2] = 0;
                // The frame count and frame duration are read from layers[57], so that sprite has
                // to be loaded before this runs.
                stringTable[2][obj + 4] = (byte) layers[57].getFrameCount(stringTable[2][obj]);
                stringTable[2][obj + 6] = 0;
                stringTable[2][obj + 8] = (byte) layers[57].getFrameDuration(stringTable[2][obj], stringTable[2][obj + 2]);
            }
        }
    }

    /**
     * Advances both objects by one tick and then draws them with layers[spriteIndex].
     */
    public static void updateBackgroundObjects(int spriteIndex) {
        for (int obj = 0; obj < 2; obj++) {
            for (int k = 0; k < 1; k++) {
                // Each object drifts upward by 1 or 2 pixels every call. Because Java's % keeps
                // the sign, y can become negative, down to -(mapHeight - 1); the drawing step
                // copes with that.
                cellSizes[2][obj + k] -= randomRange(1, 3);
                cellPositions[2][obj + k] %= mapWidth;
                cellSizes[2][obj + k] %= mapHeight;
                // The tick counter moves the object to the next animation frame once it reaches
                // the stored duration, and the frame index wraps back to 0 at the frame count.
                stringTable[2][obj + k + 6]++;
                if (stringTable[2][obj + k + 6] >= stringTable[2][obj + k + 8]) {
                    stringTable[2][obj + k + 6] = 0;
                    stringTable[2][obj + k + 2]++;
                }
                if (stringTable[2][obj + k + 2] >= stringTable[2][obj + k + 4]) {
                    stringTable[2][obj + k + 2] = 0;
                }
            }
        }
        drawBackgroundObjects(spriteIndex);
    }

    /**
     * Draws every object four times, offset by zero or one map size on each axis, inside a band
     * clip. The caller's clip is saved first and put back at the end.
     */
    public static void drawBackgroundObjects(int spriteIndex) {
        int clipX = getClipX(screenGraphics, true);
        int clipY = getClipY(screenGraphics, true);
        int clipWidth = getClipWidth(screenGraphics, true);
        int clipHeight = getClipHeight(screenGraphics, true);
        // Limits drawing to the lower three fifths of the display. With a height of 320 the band
        // starts at y = 128 and is 192 pixels tall.
        setClip(0, (displayHeight << 1) / 5, displayWidth, displayHeight * 3 / 5);
        // each object is drawn in a 2x2 grid so that it wraps around the map
        for (int tileX = 0; tileX < 2; tileX++) {
            for (int tileY = 0; tileY < 2; tileY++) {
                for (int obj = 0; obj < 2; obj++) {
                    // The position relative to the camera can be negative after %, and the copies
                    // shifted by mapWidth and mapHeight fill the space that such a copy leaves
                    // empty.
                    int x = (cellPositions[2][obj] - Unit.cameraX) % mapWidth;
                    int y = (cellSizes[2][obj] - Unit.cameraY) % mapHeight;
                    layers[spriteIndex].drawFrame(screenGraphics, stringTable[2][obj], stringTable[2][obj + 2],
                            x + tileX * mapWidth, y + tileY * mapHeight, 0, 0, 0);
                }
            }
        }
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Starts the loop only while it is stopped (canvasState negative, as set by resetTimer2, a
     * failed frame or exitGame). It resets the assumed screen size, reseeds the shared Random from
     * the clock and queues the first run.
     */
    protected final void startEngine() {
        if (canvasState >= 0) {
            return;
        }
        screenWidth = 240;
        screenHeight = 320;
        long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        canvasState = 0;
        if (display != null) {
            display.callSerially(this);
        }
    }

    /**
     * Pauses the game: run then stops repainting and only sleeps 1 ms per cycle, and all
     * animations are paused. A second call has no effect.
     */
    protected static void initEngine() {
        if (!clipEnabled) {
            clipEnabled = true;
            Animation.pauseAll();
        }
    }

    /**
     * Leaves the pause that initEngine set. All timestamps are reset to now so that the first
     * frame's delta does not include the time spent paused. The canvas is brought back full screen
     * with a forced full clear, and stale key state is dropped.
     */
    protected final void resumeGame() {
        if (clipEnabled) {
            long currentTimeMillis;
            startTime = currentTimeMillis = System.currentTimeMillis();
            lastTime = currentTimeMillis;
            lastFrameTime2 = currentTimeMillis;
            clipEnabled = false;
            applyFullScreen();
            forceRedraw = true;
            // repaint is skipped while a paint is already in progress, so the paint is not entered
            // again.
            if (!inPaint) {
                this.repaint();
            }
            clearInput();
        }
    }

    /**
     * Records the size the platform reports. startEngine later sets it back to 240x320.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void applyFullScreen() {
        this.setFullScreenMode(true);
        // setCurrent is only called when another Displayable is showing, so the canvas is not set
        // again when it is already current.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * Marks the loop as stopped. The next run then shuts the MIDlet down, and startEngine becomes
     * able to start it again.
     */
    protected static final void resetTimer2() {
        canvasState = -1;
    }

    /**
     * One step of the loop. Each call queues the next one through callSerially, so the game thread
     * is the UI thread's serial queue. If the state is stopped or an exception occurs, it falls
     * through to the shutdown steps.
     */
    public final void run() {
        try {
            inPaint = false;
            if (canvasState >= 0) {
                if (!clipEnabled) {
                    this.repaint();
                    // serviceRepaints makes the repaint finish before timing and sleeping start,
                    // so each cycle covers one full frame.
                    this.serviceRepaints();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Clamping to now protects against the clock going backwards, which would
                    // otherwise make the elapsed time negative and the sleep too long.
                    lastFrameTime2 = Math.min(lastFrameTime2, currentTimeMillis);
                    if (sleepMillis >= 0) {
                        if (sleepMillis == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepMillis);
                        }
                    } else {
                        // Sleeps for whatever part of the 62 ms frame is left, but at least 1 ms.
                        // If 40 ms have passed since the last frame, it sleeps 22 ms.
                        Thread.sleep(Math.max(1L, frameMillis - (currentTimeMillis - lastFrameTime2)));
                    }
                    lastFrameTime2 = System.currentTimeMillis();
                } else {
                    lastFrameTime2 = Math.min(lastFrameTime2, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e1) {
            canvasState = -1;
        }
        // Drops the large data rows and asks for garbage collection before the MIDlet is
        // destroyed.
        dataRows = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * Runs one frame: it snapshots input, measures the frame time, runs the current screen's
     * update and draw through dispatchMessage, and handles an open confirm dialog. The inPaint
     * guard prevents the frame from being entered again, and nothing runs while paused.
     */
    public final void paint(Graphics graphics) {
        paintGraphics = graphics;
        if (!clipEnabled && !inPaint) {
            inPaint = true;
            pressedKeys = pressedLatch;
            releasedKeys = releasedLatch;
            heldKeys = prevHeldKeys;
            pressedLatch = 0;
            releasedLatch = 0;
            if (shakeTimer > 0) {
                if (shakeTimer != Integer.MAX_VALUE) {
                    shakeTimer -= frameDeltaMs;
                }
                clearInput();
            }
            // The frame delta is clamped to the range 0 to 1000 ms, so a clock jump or a long
            // stall cannot push the game logic too far forward in one step.
            if ((frameDeltaMs = (int) ((startTime = System.currentTimeMillis()) - lastTime)) < 0) {
                frameDeltaMs = 0;
            }
            if (frameDeltaMs > 1000) {
                frameDeltaMs = 1000;
            }
            lastTime = startTime;
            totalElapsed += frameDeltaMs;
            totalFrames++;
            try {
                gameGraphics = graphics;
                screenGraphics = graphics;
                // A pending screen change first sends message 3 to the old screen, then switches
                // gameMode to lastScreenId, keeps the previous mode in savedMode and marks the
                // screen for its first run.
                if (dirty2) {
                    dispatchMessage(3);
                    dirty2 = false;
                    firstRun = true;
                    savedMode = gameMode;
                    gameMode = lastScreenId;
                    lastScreenId = -1;
                }
                // On the first frame of a screen, the frame and time counters are reset and
                // message 0 lets the new screen set itself up before its first update.
                if (firstRun) {
                    firstRun = false;
                    animFrame = 0;
                    pendingAction = 0;
                    dispatchMessage(0);
                }
                // While the dialog is open, releasing key 18, 5 or 11 selects the first choice
                // (dialogX 1). Releasing key 19 selects the second choice (dialogX 2), but only in
                // a dialog of type 1 with dirty3 set. Either choice plays a sound unless keyCode
                // is 23.
                if (confirmPending) {
                    int key;
                    if ((key = lastHeldKey()) == 18 || key == 5 || key == 11) {
                        if (keyCode != 23) {
                            playSound(18);
                        }
                        nextState = 3;
                        actionTimer = 1;
                        backPressed = true;
                        dialogX = 1;
                    }
                    if (dialogType == 1 && dirty3 && key == 19) {
                        backPressed = true;
                        nextState = 3;
                        actionTimer = 1;
                        if (keyCode != 23) {
                            playSound(17);
                        }
                        dialogX = 2;
                    }
                    updateFade(true);
                    // The dialog may close inside updateFade. In that case input is cleared so the
                    // closing key does not also act on the screen behind it, and that screen's
                    // update runs in the same frame.
                    if (!confirmPending) {
                        clearInput();
                        dispatchMessage(1);
                    }
                } else {
                    dispatchMessage(1);
                }
                animFrame++;
                pendingAction += frameDeltaMs;
                AudioPlayer.restartThread();
                if (isPausableScreen()) {
                    updateTransition2();
                }
                // The whole canvas is only cleared to black when a full redraw was asked for, so
                // screens that repaint themselves keep their earlier content.
                if (needsRedraw || forceRedraw) {
                    screenGraphics.setColor(0);
                    fillRect(0, 0, screenWidth, screenHeight);
                }
                // The dialog is only drawn when a redraw is needed and then needsRedraw is set to
                // false, so it stays on screen without being drawn again every frame.
                if (confirmPending) {
                    if (needsRedraw || forceRedraw) {
                        dispatchMessage(2);
                        Unit.fillAlphaRect(0, 0, displayWidth, displayHeight, -1560281088);
                        // The dialog width scales with barWidth out of 300 and is centred. With
                        // displayWidth 240 and barWidth 150, the clip is 120 wide and starts at x
                        // = 60.
                        int gaugeWidth = displayWidth * barWidth / 300;
                        setClip(displayWidth - gaugeWidth >> 1, 0, gaugeWidth, displayHeight);
                        if (dialogType == 0) {
                            int savedTile = layers[102].getTile();
                            runScriptAt(10, 6, 0, 0);
                            drawTextAt(statusText, 10, 7, 0, 0, true);
                            layers[102].setTile(savedTile);
                        } else if (dialogType == 1) {
                            runScriptAt(10, 0, 0, 0);
                            drawTextAt(statusText, 10, 7, 0, 0, true);
                        }
                        setClip(0, 0, displayWidth, displayHeight);
                        // The soft-key message state is saved, replaced by the dialog's labels,
                        // drawn, and then restored, so the screen behind the dialog keeps its own
                        // labels.
                        int savedX = backTransition;
                        int savedY = bottomMessage;
                        boolean savedFlag = messageVisible;
                        if (dialogType == 1) {
                            if (dirty3) {
                                setMessage(7, 6, true);
                            } else {
                                setMessage(-1, 6, true);
                            }
                        } else {
                            setMessage(-1, 1, true);
                        }
                        drawMessage();
                        setMessage(savedY, savedX, savedFlag);
                        needsRedraw = false;
                    }
                } else {
                    dispatchMessage(2);
                    // In the listed game modes the bottom message is not drawn.
                    if (gameMode != 4 && gameMode != 11 && gameMode != 12 && gameMode != 26 && gameMode != 28
                            && gameMode != 29 && gameMode != 34) {
                        drawMessage();
                    }
                }
                lastTrack = -1;
                lastTrackAlt = -1;
                // About every 16 frames the backlight is set again, so the device does not dim it
                // during play.
                if (frameCounter2 - lastFrameCounter > 15) {
                    DeviceControl.setLights(0, 100);
                    lastFrameCounter = frameCounter2;
                }
                frameCounter2++;
            } catch (Exception e1) {
                // Any exception in a frame stops the loop. The next run then shuts the MIDlet
                // down.
                canvasState = -1;
            }
            inPaint = false;
            paintGraphics = null;
        }
        forceRedraw = false;
    }

    private static void setFrameLimit(int limit) {
        sleepMillis = limit;
    }

    /**
     * Stops the game. If commandNames is set it is passed to platformRequest first, and a failure
     * there is ignored so that shutdown still goes ahead.
     */
    static final void exitGame() {
        clipActive = false;
        if (commandNames != null) {
            try {
                midlet.platformRequest(commandNames);
            } catch (Exception e1) {
            }
        }
        canvasState = -1;
        midlet.notifyDestroyed();
    }

    /**
     * Translates the platform key code into a bit index through getKeyState. The bit is latched as
     * pressed and is kept in the held mask until its release.
     */
    protected final void keyPressed(int key) {
        int bit = 1 << getKeyState(key);
        pressedLatch |= bit;
        prevHeldKeys |= bit;
    }

    protected final void keyReleased(int key) {
        int bit = 1 << getKeyState(key);
        releasedLatch |= bit;
        prevHeldKeys &= ~bit;
    }

    /**
     * Maps a platform key code to a bit index in keyMap, replacing any mapping that key already
     * had.
     */
    private static void setKeyMapping(boolean flag, int key, int code) {
        Integer integer = new Integer(key);
        Hashtable map;
        Integer previous;
        if ((previous = (Integer) (map = keyMap).get(integer)) != null) {
            map.remove(integer);
        }
        map.put(integer, new Integer(code));
    }

    /**
     * Looks the key up in keyMap first and then in buttonToKey. An unmapped key, or a missing
     * keyMap, gives bit 0, so all such keys share that bit.
     */
    private static byte getKeyState(int key) {
        Integer integer = new Integer(key);
        if (keyMap == null) {
            return 0;
        }
        Integer mapped;
        if ((mapped = (Integer) keyMap.get(integer)) != null) {
            return mapped.byteValue();
        }
        Integer fallback;
        if ((fallback = (Integer) buttonToKey.get(integer)) != null) {
            return fallback.byteValue();
        }
        return 0;
    }

    public static void clearInput() {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        prevHeldKeys = 0;
        pressedLatch = 0;
        releasedLatch = 0;
    }

    /**
     * Clears all input state, latches included, when bit 19 is held this frame.
     */
    public static void clearInputOnFlag(int index) {
        if ((heldKeys & 1 << 19) != 0) {
            pressedKeys = 0;
            releasedKeys = 0;
            heldKeys = 0;
            prevHeldKeys = 0;
            pressedLatch = 0;
            releasedLatch = 0;
        }
    }

    public static boolean isButtonHeld(int button) {
        if ((heldKeys & 1 << button) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the highest-numbered bit pressed this frame, or -1. When several keys are pressed
     * together, the one with the higher bit wins.
     */
    public static int lastPressedKey() {
        if (pressedKeys == 0) {
            return -1;
        }
        int bit = keyBits;
        while (--bit >= 0) {
            if ((pressedKeys & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    /**
     * Returns the highest-numbered bit released this frame, or -1. The confirm dialog uses it, so
     * dialog choices happen on key release.
     */
    private static int lastHeldKey() {
        if (releasedKeys == 0) {
            return -1;
        }
        int bit = keyBits;
        while (--bit >= 0) {
            if ((releasedKeys & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    public static boolean isPressed(int key) {
        if ((pressedKeys & 1 << key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isReleased(int key) {
        if ((releasedKeys & 1 << key) != 0) {
            return true;
        }
        return false;
    }

    static void logMessage(String text) {
    }

    /**
     * Conversions to and from 8.8 fixed point. fromFixed rounds halves upward, so 384 (1.5) gives
     * 2 and -384 gives -1.
     */
    static final int toFixed(int value) {
        return value << 8;
    }

    static final int fromFixed(int value) {
        return value + 128 >> 8;
    }

    /**
     * The XOR of two values is non-negative exactly when their sign bits match, and zero counts as
     * positive.
     */
    private static boolean sameSign(long a, long b) {
        if ((a ^ b) >= 0L) {
            return true;
        }
        return false;
    }

    static final int dotProduct(int x1, int y1, int x2, int y2) {
        return x1 * x2 + y1 * y2;
    }

    /**
     * Returns a value from min up to but not including max. For example, randomRange(1, 3) gives 1
     * or 2. When min and max are equal it returns max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int next;
            if ((next = random.nextInt()) < 0) {
                next = -next;
            }
            return min + next % (max - min);
        }
        return max;
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Converts degrees into 256-per-turn angle units with integer division, so 45 gives 32.
     * scaleToDegrees reverses this, so 64 gives 90.
     */
    static final int degreesScaled(int degrees) {
        return degrees * angleScale / 360;
    }

    static final int scaleToDegrees(int value) {
        return value * 360 >> 8;
    }

    /**
     * Uses cos(a) = sin(90 degrees - a), so it shares the quarter-wave table in sinTable.
     */
    static final int cosTable(int angle) {
        return sinTable(angle90 - angle);
    }

    static int sinTable(int angle) {
        // Negative angles use sin(-a) = -sin(a) and are then handled through the positive path.
        if (angle < 0) {
            return -sinTable(-angle);
        }
        int index;
        // Masking with angle360 - 1 wraps the angle into one turn only because angle360 is a power
        // of two. levelIds holds a quarter wave, so it needs angle90 + 1 entries (0 to 64); the
        // other quadrants mirror those entries, and the lower half negates them.
        if ((index = angle & angle360 - 1) <= angle90) {
            return levelIds[index];
        }
        if (index < angle180) {
            int mirror = angle180 - index;
            return levelIds[mirror];
        }
        if (index <= angle270) {
            int mirror = index - angle180;
            return -levelIds[mirror];
        }
        int mirror = angle360 - index;
        return -levelIds[mirror];
    }

    /**
     * Returns cosine divided by sine in 8.8 fixed point. Integer.MAX_VALUE stands in when the sine
     * is zero, for example at angle 0 or 128.
     */
    static int tanTable(int angle) {
        int sine;
        if ((sine = sinTable(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        int cosine;
        return ((cosine = cosTable(angle)) << 8) / sine;
    }

    // Returns 1 and stores the crossing point in resultX/resultY when the segments intersect,
    // 0 when they do not, and -1 when they are parallel and overlap.
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The x and then the y ranges of the two segments are compared first, so segments whose
        // bounding boxes do not overlap are rejected before any multiplication. Note that dx3 and
        // dy3 run from the second segment's end back to its start.
        long dx1 = x2 - x1;
        long dx3 = x3 - x4;
        int lo1;
        int hi1;
        if (dx1 < 0L) {
            lo1 = x2;
            hi1 = x1;
        } else {
            hi1 = x2;
            lo1 = x1;
        }
        if (dx3 > 0L) {
            if (hi1 < x4 || x3 < lo1) {
                return 0;
            }
        } else if (hi1 < x3 || x4 < lo1) {
            return 0;
        }
        long dy1 = y2 - y1;
        long dy3 = y3 - y4;
        int lo2;
        int hi2;
        if (dy1 < 0L) {
            lo2 = y2;
            hi2 = y1;
        } else {
            hi2 = y2;
            lo2 = y1;
        }
        if (dy3 > 0L) {
            if (hi2 < y4 || y3 < lo2) {
                return 0;
            }
        } else if (hi2 < y3 || y4 < lo2) {
            return 0;
        }
        long ax = x1 - x3;
        long ay = y1 - y3;
        // cross1/denom is the position along the first segment and cross2/denom the position along
        // the second. Both must lie between 0 and denom, with the bounds flipped when denom is
        // negative.
        long cross1 = dy3 * ax - dx3 * ay;
        long denom;
        if ((denom = dy1 * dx3 - dx1 * dy3) > 0L) {
            if (cross1 < 0L || cross1 > denom) {
                return 0;
            }
        } else if (cross1 > 0L || cross1 < denom) {
            return 0;
        }
        long cross2 = dx1 * ay - dy1 * ax;
        if (denom > 0L) {
            if (cross2 < 0L || cross2 > denom) {
                return 0;
            }
        } else if (cross2 > 0L || cross2 < denom) {
            return 0;
        }
        if (denom == 0L) {
            return -1;
        }
        long numX;
        // Adding half of denom with the sign of the quotient makes the division round to the
        // nearest pixel. For example, with (0,0)-(10,0) against (5,-5)-(5,5): cross1 = 50 and
        // denom = 100, so x = (500 + 50) / 100 = 5 and y = 0.
        long adjX = sameSign(numX = cross1 * dx1, denom) ? denom >> 1 : -denom >> 1;
        resultX = (int) (x1 + (numX + adjX) / denom);
        long numY;
        long adjY = sameSign(numY = cross1 * dy1, denom) ? denom >> 1 : -denom >> 1;
        resultY = (int) (y1 + (numY + adjY) / denom);
        return 1;
    }

    /**
     * 8.8 multiply in long arithmetic, so the product cannot overflow an int, with rounding to
     * nearest. For example, 384 * 512 (1.5 * 2) gives 768 (3.0).
     */
    static final int fixedMultiply(int a, int b) {
        return (int) ((long) a * b + 128 >> 8);
    }

    /**
     * Computes twice the 8.8 quotient, adds 1 and halves it, which rounds the result to nearest.
     * For example, 256 and 360 give 182.
     */
    static final int fixedDivide(int a, int b) {
        return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
    }

    /**
     * Multiplies by 256/360, converting degrees in 8.8 into angle units. For example, 90 gives (90
     * * 182 + 128) >> 8 = 64.
     */
    static final int fixedScale(int value) {
        return GameEngine.fixedMultiply(value, fixedHalf);
    }

    static final int absValue(int value) {
        return Math.abs(value);
    }

    static final int maxValue(int a, int b) {
        return Math.max(a, b);
    }

    static final int minValue(int a, int b) {
        return Math.min(a, b);
    }
}
