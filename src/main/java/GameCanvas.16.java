/*
 * Runs the game loop as a full-screen MIDP Canvas. run() is re-queued through
 * Display.callSerially: it calls repaint, waits out a FRAME_MS frame, and ends the MIDlet once
 * state goes negative. paint() copies the key bits gathered by keyPressed and keyReleased into
 * per-frame masks, measures frameDelta, ticks the engine, applies pending mode changes, and draws
 * either the pause/message overlay or the HUD. Static fields hold game state that the World and
 * Engine code read and write. onStart must set state to 0 and onResume must clear paused2 before
 * any frame is drawn.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {

    public static Engine engine;
    public static int[][] sharedTable;
    private static int[][] localTable;
    public static int sharedValue;
    public static boolean optionFlag;
    public static boolean musicOn;
    public static boolean statusFlag;
    public static boolean activeFlag;
    public static boolean showFps;
    public static long timestamp;
    public static int levelIndex;
    public static int levelIndex2;
    public static int gameMode;
    private static int pendingAction;
    public static boolean dirty3;
    private static boolean inGame;
    public static int animFrame3;
    private static int stateTime;
    private static int selectedItem;
    private static int hoveredItem;
    private static boolean selectionVisible;
    private static int[] workValues;
    private static int[] levelValues;
    private static boolean localFlag;
    private static int[] rowValues;
    private static int[] columnValues;
    public static int cursor;
    private static int actionType;
    public static boolean isPaused;
    private static boolean loaded;
    public static int messageState;
    private static int currentMusic;
    private static String lastLabel;
    public static int highlightIndex2;
    private static boolean busy;
    public static int[] sharedValues;
    public static byte[] sharedBytes;
    private static byte[] inputBytes;
    private static byte[] bufferBytes;
    private static boolean holdFlag;
    private static boolean waitFlag;
    static Sprite2[] spriteSet;
    private static int phase;
    private static int lastMusicTrack;
    private static int lastSfxTrack;
    private static Sprite overlaySprite;
    private static boolean touchEnabled;
    public static int activeSlot;
    private static boolean readyFlag;
    private static int[][] extraTable;
    public static int stageIndex;
    public static Sprite2[] layers;
    private static int fadeLevel;
    private static boolean needsRedraw;
    private static int frameCount2;
    private static int fps;
    private static long startTime;
    private static int messageTimer;
    private static int lastTickCounter;
    public static int npcX;
    public static int animFrame;
    private static Sprite cursorSprite;
    public static boolean npcTalking;
    /**
     * Read by drawHud with an index from 0 to 14 while stats[23] does not exceed stats[24]; its
     * last entry is the reference for the bar offset.
     */
    private static int[] jumpHeights;
    private static int mapWidth2;
    private static int mapHeight2;
    /**
     * Row 2 holds the 25 snowflake x positions; mapFlagsB row 2 holds their y positions.
     */
    private static int[][] mapFlagsA;
    private static int[][] mapFlagsB;
    /**
     * Row 2 is five 25-byte sections per flake, in this order: animation, current frame, frame
     * count, tick counter and frame duration.
     */
    private static byte[][] blobs;
    /**
     * Set to the Graphics passed to paint on each frame, so the drawing helpers here only have a
     * target while paint is running.
     */
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    private static Graphics currentGraphics = null;
    /**
     * True while paused; paint draws nothing and run only yields until onResume clears it.
     */
    static boolean paused2;
    /**
     * Negative means not started or failed; onStart acts only when negative, and run destroys the
     * MIDlet when it finds it negative.
     */
    static int state;
    private static long currentTime;
    private static boolean forceRedraw;
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static Display display;
    /**
     * Guards paint against re-entry and is cleared again at the end of paint and at the start of
     * run.
     */
    private static boolean rendering;
    private static MIDlet midlet;
    /**
     * Minimum frame length in milliseconds, about 14 frames per second.
     */
    private static int FRAME_MS = 71;
    private long startTime2;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000.
     */
    static int frameDelta;
    private static long lastTickTime;
    private static int accumTime;
    private static int frameTally;
    static boolean urlPending = false;
    private static String url = null;
    /**
     * The frame* masks are paint's copy of the key bits for one frame; the key* masks collect
     * edges between frames, and padPressedBits tracks keys still held.
     */
    private static int framePressedBits;
    private static int frameReleasedBits;
    private static int frameHeldBits;
    private static int padPressedBits;
    private static int keyPressedBits;
    private static int keyReleasedBits;
    /**
     * While positive, all input is cleared each frame; Integer.MAX_VALUE never counts down.
     */
    private static int shakeTimer;
    /**
     * Custom key-code-to-action map that keyAction0 checks before defaultKeyMap.
     */
    private static Hashtable cache;
    private static Hashtable defaultKeyMap;
    static Random random;
    private static byte[][] resourceCache;
    private static int layout;
    private static int screenLeft;
    private static int screenTop;

    /**
     * Draws the in-game HUD: energy gauge and number, bonus count, progress bar, and the optional
     * collected and key counters.
     */
    public static void drawHud() {
        // Setting npcTalking skips the HUD for exactly one call and clears the flag.
        if (npcTalking) {
            npcTalking = false;
            return;
        }
        if (!World.cutscene && (isValidLevel() || activeSlot < 0)) {
            cursorSprite.x = 65;
            cursorSprite.y = 40;
            cursorSprite.reset();
            // Energy gauge, 8 steps
            int i = (((World.playerState.getEnergy() + 32) << 3) / World.playerState.getMaxEnergy());
            // Keeps any nonzero energy off step 0 and reserves step 8 for full energy; energy 480
            // of 512 computes 8 and is shown as 7.
            if (i == 0 && World.playerState.getEnergy() > 0) {
                i = 1;
            } else if (i == 8 && World.playerState.getEnergy() < World.playerState.getMaxEnergy()) {
                i = 7;
            }
            if (World.playerState.angle == 270 && GameCanvas.musicOn) {
                cursorSprite.setFrame(i + 52, -1);
            } else {
                // Steps above 8 can only occur when energy exceeds the maximum, and they fall back
                // to frame 13.
                if (i <= 8) {
                    cursorSprite.setFrame(i + 5, -1);
                } else {
                    cursorSprite.setFrame(13, -1);
                }
            }
            // Energy at or below 30% of maximum blinks, toggling every 3 frame ticks; with a
            // maximum of 512 that starts at 153.
            if (World.playerState.getEnergy() * 10 <= World.playerState.getMaxEnergy() * 3) {
                cursorSprite.blinkPhase = (World.frameTick / 3) & 1;
            } else {
                if (World.blinkTimer > 0) {
                    cursorSprite.blinkPhase = (World.blinkTimer / 3) & 1;
                } else {
                    cursorSprite.blinkPhase = 0;
                }
            }
            // Scales energy against 512 (256 gives 50); nonzero energy shows at least 1, and full
            // energy shows the stage's level code instead.
            int j = World.playerState.getEnergy() * 100 / 512;
            if (j == 0 && World.playerState.getEnergy() != 0) {
                j = 1;
            } else if (World.playerState.getEnergy() == World.playerState.getMaxEnergy()) {
                j = World.levelCodes[stageIndex];
            }
            // This pass only counts the digits. The drawing pass starts at 52+5k and steps left by
            // 10, which keeps the number centred on x=57 for any digit count k.
            int k = drawDigits(layers[100], 2, j, 315, 26, 10, 0, false);
            drawDigits(layers[100], 2, j, 52 + k * 5, 42, 10, 0, true);
            // Frame 15 of layers[100] is drawn with frame 3 selected, just right of the last
            // digit, and the previous frame is then restored.
            int m = layers[100].getFrame();
            layers[100].setFrame(3);
            layers[100].drawFrame(screenGraphics, 15, 62 + (k * 5), 42, 0, 0, 0);
            layers[100].setFrame(m);
            layers[9].drawAnimFrame(screenGraphics, 28, 0, 104, 2, 0, 0, 0);
            j = World.playerState.getBonus();
            // The bonus is right-aligned to end at 315, and its animated icon sits at 300-10k, 25
            // pixels left of the leftmost digit.
            k = drawDigits(layers[100], 2, j, 315, 26, 10, 0, true);
            layers[15].drawAnimFrame(screenGraphics, 15, animFrame3 % layers[15].getFrameLength(15), 300 - (k * 10), 20, 0, 0, 0);
            m = layers[9].getFrame();
            // Achievement 1 switches the bar art to frame 1; the saved frame m is restored after
            // the bar is drawn.
            if (isAchieved(1)) {
                layers[9].setFrame(1);
            }
            layers[9].drawAnimFrame(screenGraphics, 30, 0, 66, 41, 0, 0, 0);
            // Bar fill as a 0..14 index into jumpHeights.
            i = World.playerState.stats[23] * 14 / World.playerState.stats[24];
            // Saves the current clip so it can be restored once the clipped bar has been drawn.
            int[] i1 = {getClipLeft(screenGraphics, true),
                        getClipTop(screenGraphics, true),
                        getClipWidth(screenGraphics, true),
                        getClipHeight(screenGraphics, true)};
            int[] i2 = new int[4];
            // measure fills left, top, right, bottom; the next lines turn right and bottom into
            // width and height.
            layers[9].measure(i2, 46, 0, 0, 0, 0);
            i2[3] -= i2[1];
            // A lower fill index gives a larger jumpHeights gap, which moves the clip top down and
            // shows less of the bar.
            final int i3 = 41 + (jumpHeights[jumpHeights.length - 1] -
                                 jumpHeights[i]) / 2 - 33;
            i2[2] -= i2[0];
            // Reveal only the filled part of the bar
            setClipRect(screenGraphics,
                        66 + i2[0],
                        i3,
                        i2[2],
                        i2[3],
                        true);
            layers[9].drawAnimFrame(screenGraphics, 46, 0, 66, 41, 0, 0, 0);
            setClipRect(screenGraphics, i1[0], i1[1], i1[2], i1[3], true);
            // Overlay 32 is drawn after the clip is restored, so it is never cut.
            layers[9].drawAnimFrame(screenGraphics, 32, 0, 66, 41, 0, 0, 0);
            layers[9].setFrame(m);
            // Vertical offset that pushes the key counter one row down when the collected counter
            // is shown above it.
            int tempScreen4 = 0;
            if (World.playerState.stats[37] > 0 && activeSlot < 0) {
                int total;
                // Values above 1000 select the alternate icon, and both counts are shown with 1000
                // taken off; levels 6 to 8 use effect 18 instead of 14.
                if (World.playerState.stats[37] > 1000) {
                    total = World.playerState.stats[38] - 1000;
                    m = World.playerState.stats[37] - 1000;
                    if (levelIndex == 6 || levelIndex == 7 ||
                        levelIndex == 8) {
                        World.addEffect(15,
                                        18, World.offsetX +
                                        315, World.offsetY +
                                        46, 0, 0);
                    } else {
                        World.addEffect(15,
                                        14, World.offsetX +
                                        315, World.offsetY +
                                        46, 0, 0);
                    }
                } else {
                    total = World.playerState.stats[38];
                    m = World.playerState.stats[37];
                    World.addEffect(15, 13,
                                    World.offsetX + 315,
                                    World.offsetY + 46, 0, 0);
                }
                drawFraction(screenGraphics, m,
                             total, '/', 264, 44, 24,
                             layers[100]);
                tempScreen4 += ScreenLayout.rowSpacing;
            }
            if (npcX > 0) {
                // Counts the set bits among the low three bits of animFrame; animFrame 5 (binary
                // 101) is shown as "2/3".
                k = 0;
                for (i = 0; i < 3; i++) {
                    if ((animFrame & (1 << i)) != 0) {
                        k++;
                    }
                }
                World.addEffect(15, 22,
                                World.offsetX + ScreenLayout.keyIconX,
                                World.offsetY + ScreenLayout.keyIconY + tempScreen4, 0, 0);
                drawFraction(screenGraphics, k, 3, '/',
                             ScreenLayout.keyCountX, ScreenLayout.keyCountY + tempScreen4, 24,
                             layers[100]);
            }
        }
    }

    // Draws l right-aligned at x, one digit every 10 pixels; returns the digit count
    private static int drawDigits(Sprite2 s, int layer, int l, int x, int y,
                                  int gap, int align, boolean draw) {
        // The do-while always draws at least one digit, so 0 draws "0" and returns 1. 305 draws 5
        // at x, 0 at x-10 and 3 at x-20, using frame 2+digit, and returns 3.
        int i = 0;
        int j = s.getFrame();
        // Digits are drawn with frame 0 selected, and the caller's frame is restored before
        // returning.
        s.setFrame(0);
        do {
            if (draw) {
                s.drawFrame(screenGraphics, 2 + (l % 10), x - (i * 10), y, 0, 0, 0);
            }
            l /= 10;
            i++;
        } while (l != 0);
        s.setFrame(j);
        return i;
    }

    /**
     * Places 25 flakes on a 5x5 grid of cells, each at a random offset within its cell. With
     * mapWidth2 400, column 2 starts at x=160 and adds up to 80.
     */
    private static void initSnowflakes(int layer) {
        int i, j;
        for (i = 0; i < 5; ++i) {
            for (j = 0; j < 5; ++j) {
                mapFlagsA[2][ i * 5 + j] =
                        (mapWidth2 * i) / 5 +
                        randomInRange(0, mapWidth2 / 5);
                mapFlagsB[2][ i * 5 + j] =
                        (mapHeight2 * j) / 5 +
                        randomInRange(0, mapHeight2 / 5);
                blobs[2][ i * 5 + j] = (byte)
                        randomInRange(0, 7);
                blobs[2][ (i * 5 + j) + 25] = 0;
                // The frame count and first-frame duration come from layers[55], whatever the
                // layer argument.
                blobs[2][ (i * 5 + j) + 50] = (byte)
                        layers[55].getFrameLength(blobs[2][
                                                               i *
                                                               5 +
                                                               j]);
                blobs[2][ (i * 5 + j) + 75] = 0;
                blobs[2][ (i * 5 + j) + 100] = (byte)
                        layers[55].getFrameDuration(
                                blobs[2][ i * 5 +
                                                    j],
                                              blobs[2][
                                                          (i * 5 +
                                                           j) +
                                                          25]);
            }
        }
    }

    /**
     * Moves each flake up by a random 1 to 3 and advances its animation, then draws all of them,
     * so a caller needs only this call each frame.
     */
    public static void updateSnowflakes(int layer) {
        int i, j;
        for (i = 0; i < 5; ++i) {
            for (j = 0; j < 5; ++j) {
                mapFlagsB[2][i * 5 + j] -= randomInRange(1, 3);
                // Java's % keeps the sign, so positions stay between -(size-1) and size-1; the 2x2
                // tiling in drawSnowflakes covers that range.
                mapFlagsA[2][i * 5 + j] %= mapWidth2;
                mapFlagsB[2][i * 5 + j] %= mapHeight2;
                ++blobs[2][ (i * 5 + j) + 75];
                // When the tick counter reaches the stored duration, it resets and the frame
                // advances; the frame wraps to 0 at the frame count.
                if (blobs[2][ (i * 5 + j) + 75] >=
                    blobs[2][ (i * 5 + j) + 100]) {
                    blobs[2][ (i * 5 + j) + 75] = 0;
                    ++blobs[2][ (i * 5 + j) + 25];
                }
                if (blobs[2][ (i * 5 + j) + 25] >=
                    blobs[2][ (i * 5 + j) + 50]) {
                    blobs[2][ (i * 5 + j) + 25] = 0;
                }
            }
        }
        drawSnowflakes(layer);
    }

    public static void drawSnowflakes(int layer) {
        int i = 0, j = 0, k = 0;
        int clipX, clipY, clipWidth, clipHeight;
        clipX = getClipLeft(screenGraphics, true);
        clipY = getClipTop(screenGraphics, true);
        clipWidth = getClipWidth(screenGraphics, true);
        clipHeight = getClipHeight(screenGraphics, true);
        // Clips to the lower three fifths of the view; for a 240-pixel-high view that is y=96 with
        // height 144.
        setClipRect(screenGraphics, 0, (BaseMetrics.VIEW_HEIGHT << 1) / 5, BaseMetrics.VIEW_WIDTH, (BaseMetrics.VIEW_HEIGHT * 3) / 5, true);
        // Tile the flakes 2x2 so they wrap around the scrolled view
        for (i = 0; i < 2; ++i) {
            for (j = 0; j < 2; ++j) {
                for (k = 0; k < 25; ++k) {
                    // Positions are taken relative to the scroll offset and wrapped, then drawn at
                    // 0 and at +mapWidth2/+mapHeight2 so flakes wrap across the view edges.
                    int posX = mapFlagsA[2][k] - World.offsetX;
                    int posY = mapFlagsB[2][k] - World.offsetY;
                    posX %= mapWidth2;
                    posY %= mapHeight2;
                    layers[layer].drawAnimFrame(screenGraphics,
                                    blobs[2][k],
                                    blobs[2][k + 25],
                                    posX + (i * mapWidth2),
                                    posY + (j * mapHeight2), 0, 0, 0);
                }
            }
        }
        // Restores the clip saved on entry.
        setClipRect(screenGraphics, clipX, clipY, clipWidth, clipHeight, true);
    }

    /**
     * Starts the loop only once, while state is negative. It resets the screen size, seeds the
     * shared Random from the clock and queues run; without a Display nothing is queued.
     */
    protected final void onStart() {
        if (state >= 0) {
            return;
        }
        screenWidth = 400;
        screenHeight = 240;
        layout = 0;
        final long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        state = 0;
        if (display != null) {
            display.callSerially(this);
        }
    }

    /**
     * Runs only while paused2 is false; it initialises the sprites and leaves the canvas paused
     * until onResume.
     */
    protected static void initOnce() {
        if (!paused2) {
            paused2 = true;
            Sprite.initSprites();
        }
    }

    /**
     * Resets every timer to now so the first frameDelta after a pause is about 0, not the pause
     * length, and clears input so keys from before the pause don't fire.
     */
    protected final void onResume() {
        if (paused2) {
            startTime2 = currentTime = lastTickTime = System.currentTimeMillis();
            paused2 = false;
            showFullScreen();
            forceRedraw = true;
            if (!rendering) {
                repaint();
            }
            resetInputState();
        }
    }

    /**
     * Reset to 400x240 by onStart.
     */
    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void showFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * One loop step per callSerially turn. While state is non-negative it repaints, busy-yields
     * until FRAME_MS has passed since startTime2 and queues itself again. Otherwise, or after an
     * exception, it drops the resource cache and ends the MIDlet.
     */
    public final void run() {
        try {
            rendering = false;
            if (state >= 0) {
                if (paused2) {
                    // Math.min keeps startTime2 from being ahead of the clock if the clock goes
                    // backwards.
                    startTime2 = Math.min(startTime2, System.currentTimeMillis());
                    Thread.yield();
                } else {
                    repaint();
                    long now = System.currentTimeMillis();
                    startTime2 = Math.min(startTime2, now);
                    // Wait out the rest of the frame
                    while ((now - startTime2) < FRAME_MS) {
                        Thread.yield();
                        now = System.currentTimeMillis();
                        startTime2 = Math.min(startTime2, now);
                    }
                    startTime2 = System.currentTimeMillis();
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            state = -1;
        }
        resourceCache = null;
        midlet.notifyDestroyed();
    }

    /**
     * One frame: latch input, measure time, tick the engine, apply mode changes, then draw the
     * overlay or HUD and the optional FPS counter.
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        if (paused2 || rendering) {
            forceRedraw = false;
            return;
        }
        rendering = true;
        // Pressed and released edges are used once per frame and then cleared, while held bits
        // carry over until keyReleased clears them.
        framePressedBits = keyPressedBits;
        frameReleasedBits = keyReleasedBits;
        frameHeldBits = padPressedBits;
        keyPressedBits = 0;
        keyReleasedBits = 0;
        if (shakeTimer > 0) {
            if (shakeTimer != Integer.MAX_VALUE) {
                shakeTimer -= frameDelta;
            }
            resetInputState();
        }
        switch (layout) {
            case 1:
                setCursorX(4);
                break;
            case 2:
                setCursorX(0);
                break;
        }
        screenLeft = 0;
        screenTop = 0;
        currentTime = System.currentTimeMillis();
        // Clamped, so a 1500 ms stall counts as 1000 ms and a clock step backwards counts as 0.
        frameDelta = (int) (currentTime - lastTickTime);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastTickTime = currentTime;
        accumTime += frameDelta;
        frameTally++;
        try {
            screenGraphics = g;
            backBuffer = g;
            // The engine stays idle while loaded is set, and in game mode 4 unless touch is
            // enabled.
            if (engine != null && !loaded && (touchEnabled || gameMode != 4)) {
                engine.tick();
            }
            // The old gameMode moves into levelIndex2 and pendingAction becomes the new mode.
            // inGame then resets the frame and time counters in the same paint.
            if (dirty3) {
                setMode(3);
                dirty3 = false;
                inGame = true;
                levelIndex2 = gameMode;
                gameMode = pendingAction;
                pendingAction = -1;
            }
            if (inGame) {
                inGame = false;
                animFrame3 = 0;
                stateTime = 0;
                setMode(0);
            }
            if (forceRedraw) {
                resetGame();
                cursor = -1;
            }
            // While paused, input codes 18, 5 or 11, or 19 on a busy message, start the exit
            // transition and set highlightIndex2 to 1 or 2.
            if (isPaused) {
                needsRedraw = true;
                int i = highestHeldBit();
                engine.slots[0xC][7] = 1;
                engine.slots[0xD][7] = 1;
                if (i == 18 || i == 5 || i == 11) {
                    if (currentMusic != 23) {
                        playMusic(16 + 2);
                    }
                    actionType = 3;
                    phase = 1;
                    loaded = true;
                    highlightIndex2 = 1;
                }
                if (messageState == 1) {
                    if (busy) {
                        if (i == 19) {
                            loaded = true;
                            actionType = 3;
                            phase = 1;
                            if (currentMusic != 23) {
                                playMusic(16 + 1);
                            }
                            highlightIndex2 = 2;
                            resetGame();
                            cursor = -1;
                        }
                    }
                }
                updateTransition(true);
                if (highlightIndex2 != -1) {
                }
                // If the transition ended the pause, input is cleared so the key that closed it
                // does not reach gameplay.
                if (!isPaused) {
                    resetInputState();
                    setMode(1);
                }
            } else {
                setMode(1);
            }
            animFrame3++;
            stateTime += frameDelta;
            Sprite.updateSprites();
            if (isMenuScreen()) {
                updateAction();
            }
            if (isPaused) {
                if (needsRedraw || forceRedraw) {
                    setMode(2);
                    if (gameMode != 32) {
                        World.fillScreenRect(0, 0, BaseMetrics.VIEW_WIDTH, BaseMetrics.VIEW_HEIGHT, -0x5d000000);
                    } else {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, BaseMetrics.VIEW_WIDTH, BaseMetrics.VIEW_HEIGHT);
                    }
                    // The overlay opens from the centre, and fadeLevel 300 gives full width; at
                    // 150 on a 400-wide view the clip is 200 wide starting at x=100.
                    final int clipW = (BaseMetrics.VIEW_WIDTH * fadeLevel) / 300;
                    final int clipLeft = (BaseMetrics.VIEW_WIDTH - clipW) >> 1;
                    setClipRect(screenGraphics, clipLeft, 0, clipW, BaseMetrics.VIEW_HEIGHT, true);
                    if (messageState == 0) {
                        int savedFrame = layers[100].getFrame();
                        drawTile(10, 6, 0, 0);
                        drawStringAt(lastLabel, 10, 7, 0, 0, true);
                        layers[100].setFrame(savedFrame);
                    } else {
                        if (messageState == 1) {
                            drawTile(10, 0, 0, 0);
                            drawStringAt(lastLabel, 10, 7, 0, 0, true);
                        }
                    }
                    setClipRect(screenGraphics, 0, 0, BaseMetrics.VIEW_WIDTH, BaseMetrics.VIEW_HEIGHT, true);
                    // Save the menu state, draw with a temporary one, then restore it
                    int l = selectedItem;
                    int i = hoveredItem;
                    boolean itemVisible_ = selectionVisible;
                    if (messageState == 1) {
                        if (busy) {
                            setMenuState(7, 6, true);
                        } else {
                            setMenuState(-1, 6, true);
                        }
                    } else {
                        setMenuState(-1, 1, true);
                    }
                    drawHud3();
                    setMenuState(i, l, itemVisible_);
                    needsRedraw = false;
                }
            } else {
                setMode(2);
                // These game modes draw no HUD.
                int i = gameMode == 0x4 || gameMode == 11 || gameMode == 12 ||
                    gameMode == 26 || gameMode == 28 || gameMode == 29 ||
                    gameMode == 34 ? 1 : 0;
                if (i == 0) {
                    drawHud3();
                }
            }
            lastMusicTrack = -1;
            lastSfxTrack = -1;
            if (showFps) {
                ++frameCount2;
                long now = System.currentTimeMillis();
                if (now - startTime > 1000L) {
                    // Frames over elapsed milliseconds, checked about once a second; 15 frames in
                    // 1050 ms gives 14.
                    fps = (1000 * frameCount2) / (int) (now - startTime);
                    frameCount2 = 0;
                    startTime = now;
                }
                Sprite2 lm;
                if (layers != null && layers[100] != null && (lm = layers[100]).image != null) {
                    setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight, true);
                    screenGraphics.setColor(0xFF000000);
                    fillRect(screenGraphics, 0, 0, screenWidth / 3, 20);
                    lm.setFrame(1);
                    lm.drawText(screenGraphics, "FPS = " + fps, 5, 5, 20);
                }
            }
            // lastTickCounter catches up to messageTimer once it falls more than 15 frames behind.
            if (messageTimer - lastTickCounter > 15) {
                lastTickCounter = messageTimer;
            }
            ++messageTimer;
        } catch (Exception e) {
            // Any exception sets state to -1, so the next run ends the MIDlet.
            state = -1;
        }
        // Cleared on every path so the next paint is not skipped.
        rendering = false;
        currentGraphics = null;
        forceRedraw = false;
    }

    /**
     * Clears the pending flag before the request, and any exception from platformRequest is
     * ignored.
     */
    static final void openUrl() {
        urlPending = false;
        if (url != null) {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Sets the bit for the key's action, with unmapped keys using bit 0; the held mask keeps
        // it until keyReleased clears it.
        final int t = (1 << keyAction0(keyCode));
        keyPressedBits |= t;
        padPressedBits |= t;
    }

    protected final void keyReleased(int keyCode) {
        final int t = (1 << keyAction0(keyCode));
        keyReleasedBits |= t;
        padPressedBits &= ~t;
    }

    /**
     * Replaces any existing custom mapping for keyCode.
     */
    private static void setKeyMapping(boolean softKey, int keyCode, int action) {
        final Integer key = new Integer(keyCode);
        Integer result = (Integer) cache.get(key);
        if (result != null) {
            cache.remove(key);
        }
        cache.put(key, new Integer(action));
    }

    // Custom mapping first, then the default one
    private static byte keyAction0(int key) {
        // Returns 0 when no custom map exists yet or the key is found in neither map; byteValue
        // keeps only the low 8 bits of the stored action.
        final Integer k = new Integer(key);
        if (cache == null) {
            return 0;
        }
        Integer v = (Integer) cache.get(k);
        if (v != null) {
            return v.byteValue();
        }
        v = (Integer) defaultKeyMap.get(k);
        return (v != null) ? v.byteValue() : 0;
    }

    /**
     * Clears the latched and pending masks, including held keys, so nothing stays pressed after a
     * pause, shake or resume.
     */
    public static void resetInputState() {
        framePressedBits = 0;
        frameReleasedBits = 0;
        frameHeldBits = 0;
        padPressedBits = 0;
        keyPressedBits = 0;
        keyReleasedBits = 0;
    }
}
