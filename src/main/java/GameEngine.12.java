/*
 * Restores a saved level snapshot into the live unit list, runs queued units in cooldown order,
 * and paints the in-game HUD and a ring gauge onto screenGraphics. loadLevel reads a fixed header
 * from Unit.spriteData. It then walks the linked unit list from Unit.players[0] and pulls a
 * variable-length record for each eligible unit out of cutsceneData through the running cursor
 * laneX2. addActor and updateActors share actorQueue and actorCount: units are queued first, and
 * one updateActors call runs and empties the queue. paintHud, drawNumber and drawRing all draw
 * through the static screenGraphics, and drawRing reuses Unit.lookup and Unit.angleTable as
 * scratch buffers of packed x << 16 | y points.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose state lives entirely in static fields, and every method shown is static, so an
 * instance carries no data of its own.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable
{
    public static int level;
    public static boolean dirty;
    public static boolean debugMode2;
    public static int animFrame;
    private static byte[] tileData;
    private static int menuCursor;
    private static int bottomMessage;
    private static int[] cellX;
    private static int[] menuOptsA;
    private static int[] aboutSequence;
    private static String[] labels;
    private static byte[] byteBuffer;
    private static byte[] levelTable;
    private static int[] activeOptions;
    private static boolean finished;
    private static boolean busy;
    public static Image logoImage;
    private static short[] frameDelays;
    private static byte[] levelData2;
    private static int[] animStart;
    private static int[] cellFlags;
    private static int[] cellCounts;
    private static int[] frameCounters;
    private static int[] optionIds;
    private static int[] actorStates;
    private static int[] actorTimers;
    private static String statusText;
    private static boolean dirty3;
    private static int[] actorIds;
    public static byte[] saveData;
    private static byte[] animData;
    public static byte[] cutsceneData;
    /**
     * Read cursor into cutsceneData during loadLevel; it starts at byte 26 and grows by the size
     * of each field read, so one read out of place shifts every later unit's record.
     */
    private static int laneX2;
    private static short[][][] levelTiles;
    private static short[][][] layerAttributes;
    private static short[][] collisionMap;
    private static short[][] attackMap;
    private static Animation[] actors;
    /**
     * Turned off by loadLevel while units are restored, then set back to the value it had before.
     */
    private static boolean audioEnabled;
    private static long lastFrameTime;
    static boolean idleFlag;
    static int cursorX;
    static int cursorY;
    public static boolean dirtyScreen;
    private static short[][] bonusTableA;
    public static boolean dirty2;
    public static int drawCount;
    public static int menuIndex;
    private static int[][] hudCells;
    public static int hits;
    public static int collectedCount;
    public static int deaths;
    public static int currentLevel;
    private static String errorText;
    public static Sprite[] layers;
    private static String helpText;
    private static String message2;
    private static short[] angleTable;
    public static int scoreValue;
    /**
     * Number of filled slots at the front of actorQueue; updateActors sets it back to 0.
     */
    private static int actorCount;
    /**
     * Units waiting for updateActors; allocated with 12 slots on first use and reused afterwards.
     */
    private static Unit[] actorQueue;
    public static int currentHp;
    public static int lastSavedSlot;
    /**
     * Gauge animation whose size, frame and pose paintHud sets on every call.
     */
    private static Animation currentActor;
    public static boolean isTextVisible;
    /**
     * Drawing target for paintHud, drawNumber and drawRing; it must be assigned before any of them
     * runs.
     */
    public static Graphics screenGraphics = null;
    private static Display display;
    private static MIDlet midlet;
    private static Graphics clipGraphics = null;
    private static String commandNames = null;
    private static Random random;

    /**
     * Rebuilds level state from the snapshot. Header shorts in Unit.spriteData give the player
     * position, flags, counters, music track and camera values, and per-unit records in
     * cutsceneData restore each eligible unit. A start serial of 0 resets the game instead. The
     * unit found by that serial decides where the player is placed and whether it spawns afresh,
     * and the method ends by setting level state 14.
     */
    private static void loadLevel()
    {
        stopSound(0);
        Unit.resetAll();
        SoundPlayer.flushSound();
        // hits also counts restores that end in resetGame, because it grows before the zero check.
        hits++;
        short startSerial = readShortAt(Unit.spriteData, 0);
        Unit.flushInput();
        if(startSerial == 0)
        {
            resetGame();
            return;
        }
        Unit player = Unit.player;
        player.posX = readShortAt(Unit.spriteData, 2);
        player.posY = readShortAt(Unit.spriteData, 4);
        // May be null; later branches treat a null start unit like one with render flag 8 and fall
        // back to the default spawn point.
        Unit firstPlayer = Unit.findBySerial(startSerial);
        player.setEnabledFlag(readShortAt(Unit.spriteData, 10) == 1);
        Unit.blocked = readShortAt(Unit.spriteData, 27) == 1;
        Unit.debugMode = readShortAt(Unit.spriteData, 29) == 1;
        collectedCount = readShortAt(Unit.spriteData, 31);
        deaths = readShortAt(Unit.spriteData, 33);
        Unit firstPlayer2 = Unit.players[0];
        laneX2 = 26;
        short track;
        // A positive stored track restarts music. Tracks 7 and 8 are not played and set drawCount
        // to -1, while any other track is kept in drawCount and played.
        if((track = readShortAt(Unit.spriteData, 43)) > 0)
        {
            stopSound(0);
            if(track != 7 && track != 8)
            {
                drawCount = track;
                playMusic(track, true);
            }
            else
                drawCount = -1;
        }
        // Audio stays off for the whole unit walk and gets its saved value back once the player is
        // set up.
        boolean flag = audioEnabled;
        audioEnabled = false;
        player = firstPlayer2;
        while(player != null)
        {
            // Units with param flag 268435456 are dropped: the walk steps to the next unit first
            // and unlinks through that unit's parent, so the loop keeps a live link.
            if(player.hasParamFlag(268435456))
            {
                player = player.next;
                player.parent.unlinkFromLists();
            }
            else
            {
                // Units with param flag 2097152 are recycled, except kind -4 units whose flags are
                // 4 or 20, which stay as they are.
                if(player.hasParamFlag(2097152))
                {
                    if(player.kind == -4 && (player.flags == 4 || player.flags == 20))
                    {
                        player = player.next;
                        continue;
                    }
                    player.recycle();
                }
                else
                {
                    // A kind-10 unit in state 1 only gets tile X 2 and reads no record.
                    if(player.kind == 10 && player.state == 1)
                        player.setTileX(2);
                    else
                    if(player.team > 0 || player == Unit.focus)
                    {
                        Unit unit = player;
                        // Flagged units, the focus, negative kinds and kind 10 have no record, so
                        // they are skipped without moving laneX2.
                        if(unit.hasParamFlag(2097152) || unit == Unit.focus || unit.kind < 0 || unit.kind == 10)
                        {
                            player = player.next;
                            continue;
                        }
                        // bits telling which parts of this unit's state were saved
                        int saveMask = Unit.distanceTable[unit.kind];
                        // Bit 0x2 stores 4 bytes of position; without it the unit returns to
                        // stats2[1] and stats2[2].
                        if((saveMask & 0x2) != 0)
                        {
                            unit.setX(readShortAt(cutsceneData, laneX2));
                            laneX2 += 2;
                            unit.setY(readShortAt(cutsceneData, laneX2));
                            laneX2 += 2;
                        } else
                        {
                            unit.setX(unit.stats2[1]);
                            unit.setY(unit.stats2[2]);
                        }
                        // Bit 0x10 stores facing2 and health as two ints, 8 bytes.
                        if((saveMask & 0x10) != 0)
                        {
                            unit.facing2 = readIntAt(cutsceneData, laneX2);
                            laneX2 += 4;
                            unit.health = readIntAt(cutsceneData, laneX2);
                            laneX2 += 4;
                        } else
                        {
                            // When nothing is stored, bits 0x3030000 of facing2 survive the reset
                            // to stats2[4].
                            int keptBits = unit.facing2 & 0x3030000;
                            unit.facing2 = unit.stats2[4];
                            unit.facing2 |= keptBits;
                            unit.health = unit.stats2[5];
                        }
                        if((saveMask & 0x4) != 0)
                        {
                            // Bit 0x4 stores four shorts, each shifted left by 8, so a stored 3
                            // becomes 768; 8 bytes in all.
                            unit.speedX = readShortAt(cutsceneData, laneX2) << 8;
                            laneX2 += 2;
                            unit.speedY = readShortAt(cutsceneData, laneX2) << 8;
                            laneX2 += 2;
                            unit.accelX = readShortAt(cutsceneData, laneX2) << 8;
                            laneX2 += 2;
                            unit.accelY = readShortAt(cutsceneData, laneX2) << 8;
                            laneX2 += 2;
                        } else
                            unit.resetBounds();
                        // Bit 0x8 stores one int per stats entry; a unit with null stats consumes
                        // no bytes even when the bit is set.
                        if((saveMask & 0x8) != 0 && unit.stats != null)
                        {
                            for(int index = 0; index < unit.stats.length; index++)
                            {
                                unit.stats[index] = readIntAt(cutsceneData, laneX2);
                                laneX2 += 4;
                            }
                        }
                        // Bit 0x40 stores a tile short, a command short and a seed int, 8 bytes;
                        // seed 0x00030005 splits into highBits 0x30000 and lowBits 5 for moveTo.
                        if((saveMask & 0x40) != 0)
                        {
                            short tile = readShortAt(cutsceneData, laneX2);
                            laneX2 += 2;
                            short command = readShortAt(cutsceneData, laneX2);
                            laneX2 += 2;
                            int seed = readIntAt(cutsceneData, laneX2);
                            laneX2 += 4;
                            int highBits = seed & ~0xffff;
                            int lowBits = seed & 0xffff;
                            // The seed -86065491 acts as a marker: it sets param flag 536870912
                            // and only sets the tile index, while any other seed clears that flag
                            // and moves the unit.
                            if(seed != -86065491) {
                                unit.seed = seed;
                                unit.removeParamFlag(536870912);
                                unit.moveTo(tile, highBits, lowBits);
                                unit.controller.apply(command);
                            } else {
                                unit.seed = seed;
                                unit.addParamFlag(536870912);
                                unit.setTileIndex(tile);
                                unit.controller.apply(command);
                            }
                        } else
                        {
                            // Without this record the unit takes its stats2[3] tile if it has a
                            // controller, plus the marker seed.
                            if(unit.controller != null)
                                unit.setTileIndex(unit.stats2[3]);
                            unit.seed = -86065491;
                        }
                        // Runtime counters are zeroed and the origin is copied from the position
                        // restored above, so this step must follow the position step.
                        unit.flags = 0;
                        unit.state = 0;
                        unit.health2 = 0;
                        unit.timer = 0;
                        unit.rank = 0;
                        unit.originX = unit.posX;
                        unit.originY = unit.posY;
                        // Bit 0x20 always consumes 12 bytes, but they only take effect for grouped
                        // units without param flag 1048576; the tile X short moves to the high 16
                        // bits, so 2 becomes 131072.
                        if((saveMask & 0x20) != 0)
                        {
                            int tileX = readShortAt(cutsceneData, laneX2) << 16;
                            laneX2 += 2;
                            short tileY = readShortAt(cutsceneData, laneX2);
                            laneX2 += 2;
                            int savedTimer = readIntAt(cutsceneData, laneX2);
                            laneX2 += 4;
                            int savedRank = readIntAt(cutsceneData, laneX2);
                            laneX2 += 4;
                            if(!unit.hasParamFlag(1048576) && unit.isGrouped()) {
                                unit.setTilePosition(tileX, tileY);
                                unit.timer = savedTimer;
                                unit.rank = savedRank;
                            }
                        }
                        // Short-circuit evaluation reads the flag byte only when bit 0x80 is set,
                        // which keeps laneX2 aligned; a non-zero byte adds param flag 1048576.
                        if((saveMask & 0x80) != 0 && cutsceneData[laneX2++] != 0)
                            unit.addParamFlag(1048576);
                        // Units carrying flag 1048576 get command -3, all others -2.
                        if(!unit.hasParamFlag(1048576))
                            unit.applyCommand(-2, 0, 0);
                        else
                            unit.applyCommand(-3, 0, 0);
                        // Bit 0x100 stores one byte; zero calls resetFlags.
                        if((saveMask & 0x100) != 0 && cutsceneData[laneX2++] == 0)
                            unit.resetFlags();
                    }
                }
                player = player.next;
            }
        }
        // A start unit without render flag 8 places the player 40 above it, and in states 6, 7 and
        // 61 the player keeps its tile position.
        if(firstPlayer != null && !firstPlayer.hasRenderFlag(8))
        {
            Unit.player.setPosition(firstPlayer.posX, firstPlayer.posY - 40);
            Unit.player.alignToTrack();
            Unit.player.resetBounds();
            if(Unit.player.state != 6 && Unit.player.state != 7 && Unit.player.state != 61)
                Unit.player.setTilePosition(0, 0);
        }
        // Speed is refilled to its maximum and stats[23] takes the boardSizes2 entry for
        // currentLevel.
        Unit.player.setSpeed(Unit.player.getMaxValue());
        Unit.player.stats[23] = Unit.boardSizes2[currentLevel];
        audioEnabled = flag;
        Unit.player.applyCommand(-2, -1, -1);
        // On an active level the focus unit is rebuilt from header shorts at offsets 35 to 41,
        // with its Y lowered by fromFixed of the stored bottom.
        if(isActiveLevel())
        {
            short focusBottom = readShortAt(Unit.spriteData, 35);
            Unit.focus.setBottom(focusBottom);
            Unit.focus.setX(readShortAt(Unit.spriteData, 39));
            Unit.focus.setY(readShortAt(Unit.spriteData, 41) - Unit.fromFixed(focusBottom));
            Unit.originX2 = readShortAt(Unit.spriteData, 37);
            Unit.player.setTileX(302);
        } else if(firstPlayer == null || firstPlayer.hasRenderFlag(8))
        {
            Unit.player.setTilePosition(131072, 203);
            Unit.player.resetBounds();
            Unit.player.adjustCamera(Unit.player);
            Unit.spawnPlayer();
        } else
        {
            // Otherwise the player is centred on the start unit; render flag 64 picks the same
            // default tile position instead of aligning to the track.
            Unit.player.setPosition(firstPlayer.getCenterX(), firstPlayer.getCenterY());
            if(firstPlayer.hasRenderFlag(64))
            {
                Unit.player.setTilePosition(131072, 203);
                Unit.player.resetBounds();
            } else
                Unit.player.alignToTrack();
            Unit.player.adjustCamera(Unit.player);
            Unit.spawnPlayer();
        }
        // Level state 14 is set only after all units and the player are restored, and input is
        // flushed a second time.
        setLevel(14);
        Unit.flushInput();
    }

    /**
     * Appends to actorQueue, which is allocated with 12 slots on first use; at most 12 units fit
     * between two updateActors calls.
     */
    public static void addActor(Unit unit)
    {
        if(actorQueue == null)
            actorQueue = new Unit[12];
        actorQueue[actorCount++] = unit;
    }

    public static void updateActors()
    {
        // order the queued units by cooldown before running them
        for(int index = 0; index < actorCount; index++)
        {
            // Selection sort: each pass swaps the smallest remaining cooldown into place. The
            // strict comparison lets the first of equal cooldowns win, so cooldowns 5, 2, 9 run as
            // 2, 5, 9.
            Unit lowest = actorQueue[index];
            int lowestIndex = index;
            for(int other = index; other < actorCount; other++)
            {
                if(actorQueue[other].cooldown < lowest.cooldown)
                {
                    lowest = actorQueue[other];
                    lowestIndex = other;
                }
            }
            Unit swapped = actorQueue[index];
            actorQueue[index] = lowest;
            actorQueue[lowestIndex] = swapped;
        }
        // Units with param flag 64 or 1048576 get no command 14, but every slot is nulled so the
        // queue keeps no references.
        for(int index = 0; index < actorCount; index++)
        {
            Unit unit;
            if(!(unit = actorQueue[index]).hasParamFlag(64) && !unit.hasParamFlag(1048576))
                unit.applyCommand(14, -1, -1);
            actorQueue[index] = null;
        }
        actorCount = 0;
    }

    /**
     * Draws the gauge, its value, the speed readout, the fill bar and optional counters. The whole
     * HUD is skipped for one call after isTextVisible is set, and this method clears that flag
     * again; it also draws nothing while Unit.debugEnabled is set, or when the level is inactive
     * and menuIndex is not negative.
     */
    public static void paintHud()
    {
        if(isTextVisible)
            isTextVisible = false;
        else if(!Unit.debugEnabled && (isActiveLevel() || menuIndex < 0))
        {
            currentActor.setSize(40, 40);
            currentActor.rewind();
            int gaugeFrame;
            // Gauge frame is (stat + 32) * 8 / max: with max 512 and stat 100, (132 * 8) / 512 =
            // 2. A non-zero stat never shows frame 0, and a stat below max never shows the full
            // frame 8.
            if((gaugeFrame = ((Unit.player.getStat() + 32) << 3) / Unit.player.getMaxValue()) == 0 && Unit.player.getStat() > 0)
                gaugeFrame = 1;
            else if(gaugeFrame == 8 && Unit.player.getStat() < Unit.player.getMaxValue())
                gaugeFrame = 7;
            // Gauge frames run from 5 to 13, and a value past 8 is pinned to frame 13.
            if(gaugeFrame <= 8)
                currentActor.setFrame(gaugeFrame + 5, -1);
            else
                currentActor.setFrame(13, -1);
            // At or below 30 % of max the gauge blinks, toggling pose every 3 ticks of
            // Unit.frameCounter; otherwise it blinks with cooldown2 while that is positive.
            if(Unit.player.getStat() * 10 <= Unit.player.getMaxValue() * 3)
                currentActor.setPose((Unit.frameCounter / 3) & 1);
            else if(Unit.cooldown2 > 0)
                currentActor.setPose((Unit.cooldown2 / 3) & 1);
            else
                currentActor.setPose(0);
            int gaugeValue;
            // The shown value is stat * 100 / 512, so 256 shows 50. A non-zero stat shows at least
            // 1, and a full stat shows speedTable[currentLevel] instead.
            if((gaugeValue = (Unit.player.getStat() * 100) / 512) == 0 && Unit.player.getStat() != 0)
                gaugeValue = 1;
            else if(Unit.player.getStat() == Unit.player.getMaxValue())
                gaugeValue = Unit.speedTable[currentLevel];
            // The first call only measures the digit count. The second draws with the last digit
            // at 24 + digits * 5, so two digits land at x 34 and 24.
            int digits = drawNumber(layers[102], 2, gaugeValue, 220, 35, 10, 0, false);
            drawNumber(layers[102], 2, gaugeValue, 24 + digits * 5, 42, 10, 0, true);
            // Frame 3 of layer 102 is drawn after the digits, and the earlier frame is put back so
            // the sprite's state is unchanged.
            int prevFrame = layers[102].getFrameIndex();
            layers[102].setFrame(3);
            layers[102].draw(screenGraphics, 15, 34 + digits * 5, 42, 0);
            layers[102].setFrame(prevFrame);
            layers[10].drawFrame(screenGraphics, 28, 0, 104, 2, 0);
            int speed = Unit.player.getSpeed();
            // Speed is drawn with its last digit at x 220, and the animated icon is placed further
            // left the more digits there are.
            int speedDigits = drawNumber(layers[102], 2, speed, 220, 35, 10, 0, true);
            layers[16].drawFrame(screenGraphics, 15, animFrame % layers[16].getFrameCount(15), 213 - speedDigits * 10, 30, 0);
            // Bar fill from 0 to 14 is stats[23] / stats[24] scaled by 14; half the maximum gives
            // 7.
            int fill = (Unit.player.stats[23] * 14) / Unit.player.stats[24];
            int[] clip = new int[4];
            // The current clip is saved so it can be restored once the bar is drawn.
            clip[0] = clipLeftOf(screenGraphics, true);
            clip[1] = clipTopOf(screenGraphics, true);
            clip[2] = clipWidthOf(screenGraphics, true);
            clip[3] = clipHeightOf(screenGraphics, true);
            int[] bounds = new int[4];
            layers[10].measure(bounds, 46, 0, 0, 0, 0);
            // Each fill step uncovers 3 more rows of the bar from the bottom, and a full bar drops
            // the extra 2-row margin: fill 14 clips from top + h - 45, fill 0 from top + h - 5.
            int h = bounds[3] - bounds[1];
            int top = 41 + bounds[1];
            // clip the bar image so only the filled part shows
            setClip(41 + bounds[0], top + (h - (fill + 1) * 3 - (fill == 14 ? 0 : 2)), bounds[2] - bounds[0], h);
            layers[10].drawFrame(screenGraphics, 46, 0, 41, 41, 0);
            setClip(clip[0], clip[1], clip[2], clip[3]);
            // Frame 32 is drawn unclipped over the partial bar.
            layers[10].drawFrame(screenGraphics, 32, 0, 41, 41, 0);
            int bonus = Unit.player.stats[27];
            int offsetY = 0;
            // stats[37] and stats[38] form a current/total pair. Values over 1000 carry a 1000
            // offset and pick another icon (18 on levels 6 to 8, 14 elsewhere), while plain values
            // use icon 13.
            if(Unit.player.stats[37] > 0 && menuIndex < 0)
            {
                int total;
                int current;
                if(Unit.player.stats[37] > 1000)
                {
                    total = Unit.player.stats[38] - 1000;
                    current = Unit.player.stats[37] - 1000;
                    if(level == 6 || level == 7 || level == 8)
                        Unit.spawnEffect(16, 18, Unit.viewX + 220, Unit.viewY + 59, 0, 0);
                    else
                        Unit.spawnEffect(16, 14, Unit.viewX + 220, Unit.viewY + 59, 0, 0);
                } else {
                    total = Unit.player.stats[38];
                    current = Unit.player.stats[37];
                    Unit.spawnEffect(16, 13, Unit.viewX + 220, Unit.viewY + 59, 0, 0);
                }
                drawPair(screenGraphics, current, total, '/', 202, 54, 24, layers[102]);
                // Each counter shown pushes the next one 25 pixels lower.
                offsetY += 25;
            }
            if(bonus > 0 && menuIndex < 0)
            {
                int rightX = Layout.rightX;
                drawNumber(layers[102], 2, bonus, rightX, offsetY + 74, 10, 0, true);
                layers[102].drawText(screenGraphics, getChunkString(183), rightX - 60, offsetY + 64, 20);
                offsetY += 25;
            }
            // Counts the set bits 0 to 2 of lastSavedSlot, so binary 101 shows 2/3.
            if(currentHp > 0)
            {
                int collected = 0;
                for(int bit = 0; bit < 3; bit++)
                    if((lastSavedSlot & 1 << bit) != 0)
                        collected++;
                Unit.spawnEffect(16, 22, Unit.viewX + 220, Unit.viewY + 59 + offsetY, 0, 0);
                drawPair(screenGraphics, collected, 3, '/', 197, offsetY + 54, 24, layers[102]);
            }
        }
    }

    /**
     * Draws number one digit at a time from the right: digit d uses sprite element 2 + d, and each
     * further digit sits 10 pixels left, so 305 puts 5 at x, 0 at x - 10 and 3 at x - 20. Zero
     * still gives one digit. The digit count comes back even when draw is false, so callers can
     * measure before drawing, and the sprite's frame is set to 0 during the digits and restored
     * after.
     */
    private static int drawNumber(Sprite sprite, int style, int number, int x, int y, int digitWidth, int padding, boolean draw)
    {
        int digits = 0;
        int prevFrame = sprite.getFrameIndex();
        sprite.setFrame(0);
        while(true)
        {
            if(draw)
                sprite.draw(screenGraphics, 2 + (number % 10), x - (digits * 10), y, 0);
            number /= 10;
            digits++;
            if(number == 0)
                break;
        }
        sprite.setFrame(prevFrame);
        return digits;
    }

    /**
     * Fills a round gauge through DirectGraphics. It builds a quarter-circle outline with one
     * point per row, fills one half of the disc, traces a line from the centre to an edge point at
     * the given angle, and paints each row between the outline and that line in color 0 or color.
     * An angle over 360 is reduced mod 360, and one over 180 has 180 taken off and switches the
     * fill to the lower half.
     */
    public static void drawRing(int centerX, int centerY, int radius, int radiusY, int color, int angle)
    {
        DirectGraphics dg;
        (dg = DirectUtils.getDirectGraphics(screenGraphics)).setARGBColor(0);
        // circle outline, one entry per row, packed as x << 16 | y; entry 0 holds the count
        int[] outline = Unit.lookup;
        int rx = radius;
        int ry = radius;
        int px = 0;
        int py = -ry;
        int lastRow = -1;
        int count = 1;
        // Walks the upper-left quarter from the top point (0, -r) toward (-r, 0), stepping left,
        // down or diagonally to whichever neighbour has the smallest |ry²x² + rx²y² - rx²ry²|
        // error. Only the first point of each new row is stored, so for r 10 the first entry is 10
        // << 16 | 0.
        do
        {
            int ex = px + rx;
            int ey = py + ry;
            if(lastRow != ey)
            {
                outline[count++] = Math.abs(ex) << 16 | Math.abs(ey);
                lastRow = ey;
            }
            int errDown = Math.abs((ry * ry * px * px) + (rx * rx * (py + 1) * (py + 1)) - (ry * ry * rx * rx));
            int errDiagonal = Math.abs((ry * ry * (px - 1) * (px - 1)) + (rx * rx * (py + 1) * (py + 1)) - (ry * ry * rx * rx));
            int errLeft = Math.abs((ry * ry * (px - 1) * (px - 1)) + (rx * rx * py * py) - (ry * ry * rx * rx));
            if(errDiagonal <= errDown)
            {
                if(errDiagonal > errLeft)
                {
                    px--;
                    continue;
                }
                py++;
            } else if(errDown <= errLeft)
            {
                py++;
                continue;
            }
            px--;
        } while(px >= -rx && py <= 0);
        // Entry 0 holds the row count, so outline[1..count] runs from the top row (ey 0) to the
        // centre row (ey r).
        outline[0] = count - 1;
        if(angle > 360)
            angle %= 360;
        boolean lowerHalf = false;
        // Past 180 the half fill uses color 0 on the lower half; up to 180 the upper half is
        // filled with color.
        if(angle > 180)
            dg.setARGBColor(0);
        else
            dg.setARGBColor(color);
        int rows = outline[0];
        if(angle > 180)
            lowerHalf = true;
        for(int n = 1; n <= rows; n++)
        {
            int dx = outline[n] >> 16;
            int dy = -(outline[n] & 0xffff);
            // Row offset ey maps to y = cy - r + ey above the centre and cy + r - ey below,
            // spanning cx - r + ex to cx + r - ex. The inequality skips the centre row, where both
            // halves meet.
            int left = centerX - radius + dx;
            int right = centerX + radius - dx;
            if(angle > 180)
            {
                if(lowerHalf && centerY + dy + radius != centerY - dy - radius)
                    drawLine(left, centerY + dy + radius, right, centerY + dy + radius);
                if(centerY + dy + radius != centerY - dy - radius && !lowerHalf)
                    drawLine(left, centerY - dy - radius, right, centerY - dy - radius);
            } else if(centerY + dy + radius != centerY - dy - radius)
            {
                drawLine(left, centerY - dy - radius, right, centerY - dy - radius);
            }
        }
        if(angle > 180)
            angle -= 180;
        // Sine and cosine table entries are treated as scaled by 256, since the product is shifted
        // right by 8: radius 20 with an entry of 128 puts the end point 10 pixels from the centre.
        int endX = centerX + (radius * getSinTable(getDegreesScaled(angle)) >> 8);
        int endY = centerY + (radius * getCosTable(getDegreesScaled(angle)) >> 8);
        // line from the center to the edge point, packed like the outline
        int[] line = Unit.angleTable;
        int y1 = endY;
        int x1 = endX;
        int y0 = centerY;
        int x0 = centerX;
        int n = 1;
        // Bresenham line from the centre to the end point. Steep lines swap axes so x drives the
        // loop, and the stored entries are swapped back so each holds the unswapped x << 16 | y.
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        if(steep)
        {
            int swap = x0;
            x0 = y0;
            y0 = swap;
            swap = x1;
            x1 = y1;
            y1 = swap;
        }
        if(x0 > x1)
        {
            int swap = x0;
            x0 = x1;
            x1 = swap;
            swap = y0;
            y0 = y1;
            y1 = swap;
        }
        int deltaX = x1 - x0;
        int deltaY = Math.abs(y1 - y0);
        int error = deltaX >> 1;
        int y = y0;
        int yStep;
        if(y0 < y1)
            yStep = 1;
        else
            yStep = -1;
        for(int x = x0; x <= x1; x++)
        {
            if(steep)
                line[n] = Math.abs(y) << 16 | Math.abs(x);
            else
                line[n] = Math.abs(x) << 16 | Math.abs(y);
            if((error -= deltaY) < 0)
            {
                y += yStep;
                error += deltaX;
            }
            n++;
        }
        line[0] = n - 1;
        boolean reversed = false;
        // If the first entry sits lower on screen than the last, the line is read from its end so
        // rows come in increasing y.
        if(line[0] >= 2 && (line[1] & 0xffff) > (line[line[0]] & 0xffff))
            reversed = true;
        int outlineIndex = outline[0];
        int lineIndex = reversed ? line[0] : 1;
        int lineStep = reversed ? -1 : 1;
        if(angle <= 180)
        {
            // For each row from the centre down to the end point, the outline entry is found by
            // scanning back from the centre row, and the line point by stepping along the line
            // until its y offset matches.
            for(int row = 0; row < endY - centerY; row++)
            {
                int edgeX;
                do
                {
                    edgeX = outline[outlineIndex] >> 16;
                } while(radius - (outline[outlineIndex--] & 0xffff) != row);
                int lineX;
                int lineY;
                do
                {
                    lineX = line[lineIndex] >> 16;
                    lineY = line[lineIndex] & 0xffff;
                    lineIndex += lineStep;
                } while(lineY - centerY != row);
                // Each row is split at the line point: the part toward the right edge is drawn in
                // color 0 and the part toward the left edge in color. For an angle past 180 the
                // row is mirrored through the centre on both axes.
                if(lowerHalf)
                {
                    dg.setARGBColor(0);
                    drawLine((centerX << 1) - (centerX + radius - edgeX), (centerY << 1) - (centerY + row), (centerX << 1) - lineX, (centerY << 1) - (centerY + row));
                    dg.setARGBColor(color);
                    drawLine(centerX + radius - edgeX, (centerY << 1) - (centerY + row), (centerX << 1) - lineX, (centerY << 1) - (centerY + row));
                } else
                {
                    dg.setARGBColor(0);
                    drawLine(centerX + radius - edgeX, centerY + row, lineX, centerY + row);
                    dg.setARGBColor(color);
                    drawLine((centerX << 1) - (centerX + radius - edgeX), centerY + row, lineX, centerY + row);
                }
            }
            // Rows beyond the end point are filled whole, in color up to 90 degrees and in color 0
            // past 90.
            if(angle > 90)
                dg.setARGBColor(0);
            else
                dg.setARGBColor(color);
            for(int k = 1; k <= outline[0]; k++)
            {
                int dx = outline[k] >> 16;
                int dy = outline[k] & 0xffff;
                if(radius - dy >= endY - centerY)
                {
                    int negY = -dy;
                    int left = centerX - radius + dx;
                    int right = centerX + radius - dx;
                    if(!lowerHalf)
                        drawLine(left, centerY + negY + radius, right, centerY + negY + radius);
                    if(lowerHalf && (centerY + negY + radius != centerY - negY - radius || lowerHalf))
                        drawLine(left, centerY - negY - radius, right, centerY - negY - radius);
                }
            }
        }
        // Leaves the clip at the full display and the color at opaque black (0xFF000000) for later
        // drawing.
        setClip(0, 0, ScreenSize.displayWidth, ScreenSize.displayHeight);
        dg.setARGBColor(-16777216);
    }
}
