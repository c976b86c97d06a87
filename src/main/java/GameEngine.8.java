/*
 * Lays out, animates and draws a scrolling list of selectable entries on a Canvas, and routes
 * sound and music requests to a queued audio player. buildLayer calls allocateBuffers and then
 * fills collisionMap with generated sprite and text records, and actors with one Animation per
 * sprite record. It must therefore run before updateSelection or drawSprites read those arrays.
 * updateSelection moves commandIndex and the scroll start commandSub from the held key, and
 * drawSprites picks record bands from the same indices and from the high bit of actorTimers.
 * playSound, playEffect and playMusic all go through startTrack, while setTransition records a
 * music change that updateTransition carries out over later calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares one copy of this state.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {

    public static int level;
    public static boolean debugMode2;

    private static byte[] tileData;
    private static byte[] levelData;
    private static int[] cellX;
    private static int[] cellY;
    private static int[] menuOptsA;
    private static int[] aboutSequence;
    public static Image logoImage;
    private static int[] cellFlags;
    private static int[] cellCounts;
    /**
     * A set high bit (0x80000000) marks an entry that moving down skips and that is drawn from the
     * third record band; the low 28 bits go to drawRingActor. The array's length, not itemCount,
     * sizes the buffers in allocateBuffers.
     */
    private static int[] actorTimers;
    /**
     * Index of the selected entry; commandSub below is the first entry of the visible window in
     * the list layout.
     */
    private static int commandIndex;
    private static int commandSub;
    private static int itemCount;
    private static int visibleCount;
    private static String statusText;

    public static byte[] saveData;
    private static short[][][] levelTiles;
    private static short[][][] layerAttributes;
    private static Sprite[] animationSets;
    /**
     * Records indexed in bands of itemCount. In the list layout, bands 0, 1 and 2 hold sprite
     * records for normal, selected and high-bit entries, and bands 3, 4 and 5 hold the matching
     * text records. In the pair layout, even slots hold generated sprite records and odd slots
     * hold the layer row that follows each item's row.
     */
    private static short[][] collisionMap;
    private static short[][] attackMap;
    /**
     * One Animation per sprite record, at the same index as the record in collisionMap.
     */
    private static Animation[] actors;
    /**
     * Timer phase driven by tickTimer: 0 counts actionTimer up to 500, 1 holds at 500, 2 counts
     * down to 0, and 3 holds at 0.
     */
    private static int actionMode;
    private static int actionTimer;
    /**
     * A value of -1 lets updateSelection read keys; the entry equal to this index has its ring
     * record skipped in drawSprites.
     */
    private static int hoverIndex;
    private static int currentLayer;
    private static int currentCell;
    private static int rowStart;
    private static int colStart;
    private static int rowCount;
    /**
     * Set by buildLayer: true for the pair layout, false for the list layout; updateSelection and
     * drawSprites branch on it.
     */
    private static boolean needsRedraw;
    private static boolean audioEnabled;
    private static boolean bonusUnlocked;

    private static int lastTrack;
    private static int lastTrackAlt;
    /**
     * Time of the last startTrack request that passed the early checks; -1 turns the 600 ms
     * throttle off.
     */
    private static long lastFrameTime;
    private static int scrolled;
    static boolean idleFlag;
    static int fightLevel;
    static int idleCountB;
    /**
     * Track requested by setTransition, or -1 when no change is pending.
     */
    public static int gameTicks;
    private static boolean inGame;
    /**
     * Transition phase read by updateTransition: 0 waits for a request, 1 counts transElapsed, and
     * 2 swaps tracks.
     */
    private static int transState;
    private static int transElapsed;
    public static boolean stateFlag;
    private static short[][] bonusTableA;
    private static boolean pendingFlag;
    private static boolean toggleFlag;
    private static boolean holdFlag;
    private static boolean lockFlag;
    private static boolean visibleFlag;
    /**
     * Milliseconds; getTimeSeconds divides this by 1000.
     */
    public static int bonusTimeLimit;
    private static boolean repeatFlag;
    private static boolean selectionChanged;
    public static Graphics screenGraphics = null;
    static boolean effectEnabled;
    static int frameDeltaMs;
    static boolean filterActive = false;
    private static short cameraShift;
    private static byte[] chunkBuffer;

    private static void buildLayer(int cid, int layer, int treb,
                                   int layerAttr, int statXs, int viewXoff) {

        // layer type 206: a list whose rows are taken from another layer
        if (layerAttributes[layer][0][0] == 206) {
            needsRedraw = false;
            currentLayer = layer;
            currentCell = 0;
            rowStart = layerAttr;
            colStart = 0;
            rowCount = 3;
            // Cell 0 of the layer is the list header: [2],[3] give the box position, [6],[7] the
            // box size, [8] the visible rows, [9] the row height, [10] the row gap, and [11],[12]
            // the horizontal and vertical alignment; [13],[14] are copied into each text record.
            short[] pxB2 = levelTiles[currentLayer][currentCell];
            // Three source rows, one per band, are taken in order from layer rowStart (the
            // layerAttr argument), starting at column 0.
            attackMap = new short[rowCount][];
            for (int yb = 0; yb < rowCount; yb++) {
                attackMap[yb] = levelTiles[rowStart][colStart + yb];
            }

            // Must come before the loops below, which write into the newly allocated actors and
            // collisionMap arrays.
            allocateBuffers(true);
            visibleCount = pxB2[8];
            commandSub = 0;
            commandIndex = 0;
            if (itemCount < 0) {
                commandIndex = 0;
            }
            // Keeps the selection inside the window. With commandIndex 0, this shifts commandSub
            // only when visibleCount is below 1; for example, visibleCount 0 gives commandSub 1.
            if (commandIndex > visibleCount - 1) {
                commandSub = commandIndex - (visibleCount - 1);
            }
            hoverIndex = -1;
            int anchorX = 0;
            int anchorY = 0;

            short boxX = pxB2[2];
            short boxY = pxB2[3];
            short boxW = pxB2[6];
            short boxH = pxB2[7];
            short rowHeight = pxB2[9];
            short rowGap = pxB2[10];

            // The list height counts itemCount rows with gaps only between them: 3 rows of height
            // 20 and gap 4 give 3*24-4 = 68, and zero items give minus the gap.
            int expectedH = 0;
            for (int i = 0; i < itemCount; i++) {
                expectedH += rowHeight + rowGap;
            }
            expectedH -= rowGap;

            // 0 aligns left, 1 centres and 2 aligns right; any other value leaves anchorX at 0.
            switch (pxB2[11]) {
                case 0:
                    anchorX = boxX;
                    break;

                case 1:
                    anchorX = boxX + boxW / 2;
                    break;

                case 2:
                    anchorX = boxX + boxW;
                    break;
            }
            // Vertical alignment uses the whole list height: boxY 40, boxH 100 and height 68
            // centre the list at 40+50-34 = 56.
            switch (pxB2[12]) {
                case 0:
                    anchorY = boxY;
                    break;

                case 1:
                    anchorY = boxY + boxH / 2 - expectedH / 2;
                    break;

                case 2:
                    anchorY = boxY + boxH - expectedH;
                    break;
            }
            for (int xb = 0; xb < itemCount; xb++) {
                int rows = attackMap.length;
                for (int yb = 0; yb < rows; yb++) {
                    // Entry xb starts one row pitch below the previous entry, for example 56 +
                    // 2*24 = 104 for entry 2, and its sprite is centred vertically on that row.
                    int rowY = anchorY + (rowHeight + rowGap) * xb;
                    collisionMap[itemCount * yb + xb] =
                            makeSprite(currentLayer, itemCount * yb + xb, anchorX,
                                    rowY + rowHeight / 2,
                                    attackMap[yb]);
                    initActor(itemCount * yb + xb,
                            collisionMap[itemCount * yb + xb]);

                    // text record placed beside the item
                    int len = recordLength(204);
                    // Text record of type 204, inset 7 pixels inside the box on each side. Filling
                    // up to index 14 needs recordLength(204) to be at least 10.
                    short[] label = new short[len + 5];
                    label[0] = 204;
                    label[1] = (short) currentLayer;
                    label[2] = (short) (boxX + 7);
                    label[3] = (short) rowY;
                    label[4] = (short) len;
                    label[5] = (short) (pxB2[6] - 14);
                    label[6] = pxB2[9];
                    label[7] = attackMap[yb][13];
                    label[8] = attackMap[yb][14];
                    label[9] = pxB2[13];
                    label[10] = pxB2[14];
                    label[11] = 0;
                    label[12] = 0;
                    label[13] = 0;
                    label[14] = 0;
                    // Text records sit three bands after their sprite, so drawSprites finds entry
                    // xb's label at xb plus 3, 4 or 5 times itemCount.
                    collisionMap[itemCount * (yb + rows) + xb] = label;
                }
            }
        } else {
            // Pair layout: each item is a sprite record followed by its own record from the layer
            hoverIndex = -1;
            needsRedraw = true;
            currentLayer = layer;
            currentCell = 0;
            rowStart = -1;
            colStart = -1;
            rowCount = -1;
            // Row 0 of the layer is a header; item a uses rows 2a+1 (the sprite source) and 2a+2.
            // A layer of 5 rows gives actorCount 4, but the loop stops at a = 2 because row 5 does
            // not exist, so 2 items are built.
            int actorCount = levelTiles[currentLayer].length - 1;
            allocateBuffers(false);
            for (int actor = 0; actor < actorCount; actor++) {
                int actorRowIndex = actor * 2 + 1;
                if (actorRowIndex >= levelTiles[currentLayer].length ||
                        levelTiles[currentLayer][actorRowIndex] == null) {
                    break;
                }
                // The sprite is placed at the position stored in fields 2 and 3 of its row.
                collisionMap[actor * 2] =
                        makeSprite(layer, actor * 2, levelTiles[currentLayer][actorRowIndex][2],
                                levelTiles[currentLayer][actorRowIndex][3],
                                levelTiles[currentLayer][actorRowIndex]);

                initActor(actor * 2, collisionMap[actor * 2]);

                // Stores the layer row itself rather than a copy, so writes through collisionMap
                // also change levelTiles.
                collisionMap[actor * 2 + 1] =
                        levelTiles[currentLayer][actorRowIndex + 1];
            }
        }
    }

    /**
     * The list layout needs three actor bands and six record bands per entry, and the pair layout
     * two of each. Sizes follow actorTimers.length: length 4 gives 12 actors and 24 records for a
     * list.
     */
    private static void allocateBuffers(boolean isMenu) {
        if (isMenu) {
            actors = new Animation[actorTimers.length * 3];
            collisionMap = new short[actorTimers.length * 3 + actorTimers.length * 3][];
        } else {
            actors = new Animation[actorTimers.length + actorTimers.length];
            collisionMap = new short[actorTimers.length + actorTimers.length][];
        }
    }

    /**
     * Builds a type-205 sprite record from a layer row. [2],[3] hold the position, [5] the
     * animation set from row[5], [7] the start animation from row[6], and [8] the palette from
     * row[9], with [9] = 1 enabling it. [14]-[16] and [18] hold motion and shade inputs from
     * row[18]-row[21], and [17] holds the record's own slot, which drawSprites uses to pick its
     * actor. Writing index 18 needs recordLength(205) to be at least 14.
     */
    private static short[] makeSprite(int layer, int i, int treb,
                                      int layerAttr,
                                      short[] row) {
        int len = recordLength(205);
        short[] spr = new short[5 + len];
        spr[0] = 205;
        spr[1] = (short) layer;
        spr[2] = (short) treb;
        spr[3] = (short) layerAttr;
        spr[4] = (short) len;
        spr[5] = row[5];
        spr[6] = -1;
        spr[7] = row[6];
        spr[8] = row[9];
        spr[9] = 1;
        spr[10] = 1;
        spr[11] = 0;
        spr[12] = 0;
        spr[13] = 0;
        spr[14] = row[18];
        spr[15] = row[19];
        spr[16] = row[20];
        spr[17] = (short) i;
        spr[18] = row[21];
        return spr;
    }

    /**
     * Restarts the timer in phase 0, counting up from zero.
     */
    private static void resetTimer() {
        actionTimer = 0;
        actionMode = 0;
    }

    /**
     * Advances actionTimer by deltaMs according to the phase and returns false only in phase 1.
     * Deltas of 200, 200 and 200 from phase 0 give 200, 400, then 500 clamped with phase 1.
     */
    private static boolean tickTimer(int deltaMs) {
        boolean handled = false;
        if (actionMode == 0) {
            actionTimer += deltaMs;
            if (actionTimer >= 500) {
                actionTimer = 500;
                actionMode = 1;
            }
            handled = true;
        } else if (actionMode == 2) {
            actionTimer -= deltaMs;
            if (actionTimer <= 0) {
                actionTimer = 0;
                actionMode = 3;
            }
            handled = true;
        } else if (actionMode == 3) {
            handled = true;
        }
        return handled;
    }

    /**
     * Creates the actor for slot fID from the record's animation set in field 5 and, when field 7
     * is not negative, starts that animation.
     */
    private static void initActor(int fID, short[] spr) {
        actors[fID] = new Animation(animationSets[spr[5]], 0, 0);
        if (spr[7] > -1) {
            new StringBuffer().append("+++++++++++++++1: ").append(fID).toString();
            new StringBuffer().append("+++++++++++++++2: ").append(spr[7]).toString();
            actors[fID].setAnimation(spr[7], -1);
        }
    }

    /**
     * Keys 18, 5 and 11 count only while isBusy holds; every other key returns false.
     */
    private static boolean canInteract(int key) {
        boolean retval = false;
        if (key == 18 || key == 5 || key == 11) {
            if (isBusy()) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * With the timer driven by tickTimer, this holds in phase 1, where actionTimer is 500; phases
     * 0 and 2 and a zero timer return false.
     */
    private static boolean isBusy() {
        boolean res = false;
        if (actionMode != 0 && actionMode != 2 && actionTimer != 0) {
            res = true;
        }
        return res;

    }

    /**
     * Runs once per frame. It reads the held key only while hoverIndex is negative, then advances
     * the animations of the drawn entries.
     */
    private static void updateSelection() {
        int prevCommandIndex = commandIndex;

        if (hoverIndex < 0) {
            int key = lastHeldKey();
            // UP/LEFT key
            if (key == 1 || key == 8) {
                // Moving up scrolls the window when the selection leaves its top. Below 0 the
                // selection wraps to the last entry without the high bit, with that entry at the
                // window's bottom. With 6 open entries and 4 visible, moving up from 0 gives index
                // 5 and commandSub 2.
                --commandIndex;
                if (commandIndex < commandSub) {
                    --commandSub;
                }
                if (commandIndex < 0) {
                    commandIndex = lastUnlockedIndex();
                    commandSub = lastUnlockedIndex() - visibleCount + 1;
                    if (commandSub < 0) {
                        commandSub = 0;
                    }
                }
                // No sound plays when no entry above 0 lacks the high bit; '\027' is the same
                // value, 23, as the down key's sound.
                if (lastUnlockedIndex() != 0) {
                    playSound('\027');
                }
                selectionChanged = true;
            }
            if (key == 2 || key == 14) {
                // Steps down, wrapping to 0 at itemCount, until it lands on an entry without the
                // high bit, so at least one such entry must exist.
                while (true) {
                    ++commandIndex;
                    if (commandIndex > commandSub + visibleCount - 1) {
                        ++commandSub;
                    }
                    if (commandIndex == itemCount) {
                        commandIndex = 0;
                        commandSub = 0;
                    }

                    if ((actorTimers[commandIndex] & 0x80000000) != 0x80000000) {
                        break;
                    }
                }
                if (lastUnlockedIndex() != 0) {
                    playSound(23);
                }
                selectionChanged = true;
            }
        }

        // Only the previous and the new selected entries are rebuilt, which restarts their
        // animations; every other actor just advances by frameDeltaMs.
        if (needsRedraw) {
            for (int row = 0; row < itemCount; row++) {
                int actorIdx = row * 2;
                if (actors[actorIdx] != null) {
                    // Re-init the actors whose selection state changed
                    if (prevCommandIndex != commandIndex &&
                            (row == prevCommandIndex || row == commandIndex)) {
                        initActor(actorIdx, collisionMap[actorIdx]);
                    }
                    actors[actorIdx].update(frameDeltaMs);
                }

            }
        } else {
            // The list layout updates only the visible window, and each row picks its band the
            // same way drawSprites does.
            for (int xb = commandSub; xb < commandSub +
                    (itemCount < visibleCount ? itemCount : visibleCount); xb++) {
                int actorIdx = xb % itemCount;
                if (commandIndex == actorIdx) {
                    actorIdx += itemCount;
                } else if ((actorTimers[actorIdx] & 0x80000000) == 0x80000000) {
                    actorIdx += itemCount * 2;
                }
                if (actors[actorIdx] != null) {
                    if (prevCommandIndex != commandIndex &&
                            (xb % itemCount == prevCommandIndex ||
                                    xb % itemCount == commandIndex)) {
                        initActor(actorIdx, collisionMap[actorIdx]);
                    }
                    actors[actorIdx].update(frameDeltaMs);
                }

            }
        }
    }

    /**
     * Returns the highest index whose entry lacks the high bit, or 0 when none does.
     */
    private static int lastUnlockedIndex() {
        int last = 0;
        for (int i = 0; i < itemCount; i++) {
            if ((actorTimers[i] & 0x80000000) != 0x80000000) {
                last = i;
            }
        }
        return last;
    }

    /**
     * Draws every entry in the pair layout, or only the window rows in the list layout.
     */
    private static void drawSprites() {
        if (needsRedraw) {
            for (int i = 0; i < itemCount; i++) {
                int actorIdx = i * 2;
                int drawIdx = i * 2 + 1;
                if (collisionMap[actorIdx] != null) {
                    if (commandIndex == i) {
                        // A selected entry plays the animation in field 7 of its layer row and an
                        // open entry the one in field 6; high-bit entries keep their current
                        // animation.
                        actors[actorIdx].setAnimation(levelTiles[currentLayer][i * 2 + 1][7],
                                -1);

                    } else if ((actorTimers[i] & 0x80000000) != 0x80000000) {
                        actors[actorIdx].setAnimation(levelTiles[currentLayer][i * 2 + 1][6],
                                -1);

                    }
                    // When header field 6 is 0, the first four entries (slots 0, 2, 4 and 6) slide
                    // and shade in over the timer instead of being drawn plainly.
                    if (layerAttributes[currentLayer][0][6] == 0 &&
                            actorIdx < 8) {

                        short[] spr = collisionMap[actorIdx];

                        short blockid = spr[5];
                        short colour = spr[6];

                        int subX = spr[17];

                        short duration = spr[14];
                        short cxMax = spr[15];
                        short cxStep = spr[16];
                        short paletteId = spr[18];
                        int xb1 = 0;
                        int yb2 = 0;
                        int shade = 100;


                        Sprite bt2 = animationSets[blockid];

                        if (bt2 != null) {
                            if (actionMode == 0 || actionMode == 2 ||
                                    actionTimer == 0) {

                                // The delay in spr[14] staggers the entries. tTemp counts 20 ms
                                // steps past that delay and follows a 20-step curve, or a 5-step
                                // lead-in while tTemp is negative.
                                int tCurrent = 400 - actionTimer;
                                int tElapsed = tCurrent - duration;
                                int cxMaxTgt = -(cxMax * 5) / 100;
                                int cxStepTgt = -(cxStep * 5) / 100;
                                int tTemp = tElapsed * 50 / 1000;
                                if (tTemp >= 0) {
                                    int max = 0;
                                    int temp = 0;
                                    for (int xb2 = 1; xb2 <= 20; xb2++) {
                                        max += xb2;
                                        if (xb2 >= tTemp) {
                                            temp += xb2;
                                        }
                                    }
                                    // The offset is -5% of the target plus the share of the target
                                    // reached so far. For cxMax 300 and tTemp 10: temp = 10+..+20
                                    // = 165 and max = 210, so -15 + 300*45/210 = 49; past step 20
                                    // the offset settles at 285.
                                    xb1 += cxMaxTgt + cxMax * (max - temp) / max;
                                    yb2 += cxStepTgt + cxStep * (max - temp) / max;
                                    shade += 5 + paletteId * (max - temp) / max;
                                } else {
                                    int max = 0;
                                    int temp = 0;
                                    for (int xb2 = 1; xb2 <= 5; xb2++) {
                                        max += xb2;
                                        if (xb2 >= -tTemp) {
                                            temp += xb2;
                                        }
                                    }
                                    // Before the delay ends, the entry sits near -5% of the
                                    // target: tTemp -2 gives temp 14 of 15, so -15*14/15 = -14 and
                                    // shade 100 + 70/15 = 104.
                                    xb1 += cxMaxTgt * temp / max;
                                    yb2 += cxStepTgt * temp / max;
                                    shade += temp * 5 / max;
                                }
                            }

                            // The Sprite set is shared by every record that uses it, so its
                            // palette is saved here and put back after drawing.
                            int restoreM = bt2.getPalette();
                            if (spr[9] == 1) {
                                bt2.setPalette(spr[8]);
                            }

                            // Without its own actor or a running animation, the entry draws the
                            // static frame in field 6.
                            if (subX < 0 || actors[subX].getAnimation() < 0) {
                                bt2.drawFrame(screenGraphics, colour,
                                        spr[2] + xb1, spr[3] + yb2, 0);
                            } else {
                                actors[subX].setPosition(spr[2] + xb1, spr[3] + yb2);
                                // A shade of exactly 100 or a zero palette id draws plainly.
                                // Otherwise feature 13 is enabled with the shade value for this
                                // one draw and cleared after it.
                                if (shade == 100 || spr[18] == 0) {
                                    drawSpriteCommand(subX, spr, xb1, yb2);
                                    actors[subX].resetPosition();
                                } else {
                                    setFeature(13);
                                    setSetting(13, 1, shade);
                                    drawSpriteCommand(subX, spr, xb1, yb2);
                                    actors[subX].resetPosition();
                                    clearFeature(13);
                                }
                            }

                            bt2.setPalette(restoreM);
                        }
                    } else {
                        drawActor(collisionMap[actorIdx], 0, 0);
                    }
                    // In the animated case, the ring is drawn only for the selected, non-hovered
                    // entry while the timer is in phase 1 or 3 with a nonzero value.
                    if (layerAttributes[currentLayer][0][6] == 0 &&
                            drawIdx < 9) {
                        if (hoverIndex == i || commandIndex != i ||
                                actionMode == 0 || actionMode == 2 ||
                                actionTimer == 0) {
                            continue;
                        }
                    } else if (commandIndex == i &&
                            levelTiles[currentLayer][i * 2 + 1][15] > 0) {
                        // A selected entry whose sprite source row has a positive field 15 draws
                        // its ring with that value in field 8. Because the record is the layer row
                        // itself, field 8 is restored afterwards.
                        short prev = collisionMap[drawIdx][8];
                        collisionMap[drawIdx][8] = levelTiles[currentLayer][i * 2 +
                                1][15];
                        drawRingActor(actorTimers[i] & 0xfffffff, currentLayer,
                                collisionMap[drawIdx], 0, 0);

                        collisionMap[drawIdx][8] = prev;
                        continue;
                    }
                    drawRingActor(actorTimers[i] & 0xfffffff,
                            currentLayer, collisionMap[drawIdx], 0, 0);
                }

            }
        } else {
            // The row pitch comes from header fields 9 and 10, and drawIndent lifts all rows by
            // the scrolled amount: commandSub 2 with height 20 and gap 4 gives -48.
            short animW = levelTiles[currentLayer][currentCell][9];
            short animH = levelTiles[currentLayer][currentCell][10];
            for (int yb = 0;
                    yb < (itemCount < visibleCount ? itemCount : visibleCount);
                    ++yb) {
                // The modulo keeps the row inside the list. Each row draws from band 0, 1 or 2 and
                // its text from band 3, 4 or 5.
                int row = (commandSub + yb) % itemCount;
                int drawIndent = -(commandSub * (animW + animH));
                int actorIdx;
                int ringIdx;
                if (commandIndex == row) {
                    actorIdx = row + itemCount;
                    ringIdx = row + itemCount * 4;
                } else if ((actorTimers[row] & 0x80000000) == 0x80000000) {
                    actorIdx = row + itemCount * 2;
                    ringIdx = row + itemCount * 5;
                } else {
                    actorIdx = row;
                    ringIdx = row + itemCount * 3;
                }
                drawActor(collisionMap[actorIdx], 0, drawIndent);
                if (hoverIndex != row) {
                    drawRingActor(actorTimers[row] &
                            0xfffffff, currentLayer, collisionMap[ringIdx], 0,
                            drawIndent);

                }
            }
        }
    }

    /**
     * Gives each entry, in all six bands, a horizontal offset of +300 (even index) or -300 (odd
     * index), no vertical offset, and a delay 50 ms longer than the previous entry's. Text records
     * keep these values in fields 12-14 instead of 14-16, so entry 3 gets -300 with a 150 ms
     * delay.
     */
    private static void assignShading(int dur, int lplTime) {
        short sTime = 0;
        for (int i = 0; i < itemCount; i++) {
            int g = (i % 2) % 2;
            if (g == 0) {
                g = 1;
            } else {
                g = -1;
            }

            collisionMap[i + itemCount * 0][15] = (short) (g * 300);
            collisionMap[i + itemCount * 0][16] = 0;
            collisionMap[i + itemCount * 0][14] = sTime;

            collisionMap[i + itemCount * 3][13] = (short) (g * 300);
            collisionMap[i + itemCount * 3][14] = 0;
            collisionMap[i + itemCount * 3][12] = sTime;

            collisionMap[i + itemCount * 1][15] = (short) (g * 300);
            collisionMap[i + itemCount * 1][16] = 0;
            collisionMap[i + itemCount * 1][14] = sTime;

            collisionMap[i + itemCount * 4][13] = (short) (g * 300);
            collisionMap[i + itemCount * 4][14] = 0;
            collisionMap[i + itemCount * 4][12] = sTime;

            collisionMap[i + itemCount * 2][15] = (short) (g * 300);
            collisionMap[i + itemCount * 2][16] = 0;
            collisionMap[i + itemCount * 2][14] = sTime;

            collisionMap[i + itemCount * 5][13] = (short) (g * 300);
            collisionMap[i + itemCount * 5][14] = 0;
            collisionMap[i + itemCount * 5][12] = sTime;

            sTime += 50;
        }
    }

    /**
     * Drops animation sets 0, 2, 3 and 4 while keeping set 1, and calls loadChunk with the same
     * path for each. It then drops every actor and asks the VM for a garbage collection.
     */
    private static void releaseResources2() {
        for (int x = 0; x < 5; x++) {
            if (x == 1) {
                continue;
            }
            animationSets[x] = null;
            loadChunk("/6", x);

        }
        actors = null;
        System.gc();

    }

    /**
     * Labels 1-3 build item labels 0-2 for the current level and labels 5-6 fetch hints 1-2; any
     * other value, 4 included, returns null.
     */
    private static String getLabel(int label) {
        String out = null;
        switch (label) {
            case 1:
                out = buildItemLabel(level, 0);
                break;
            case 2:
                out = buildItemLabel(level, 1);
                break;
            case 3:
                out = buildItemLabel(level, 2);
                break;
            case 5:
                out = getHintText(1);
                break;
            case 6:
                out = getHintText(2);
                break;
        }
        return out;
    }

    /**
     * Stage value 0 reports the bonus time limit and any other value the absolute value of player
     * stat 47. Both are milliseconds truncated to seconds, so 65432 gives 65.
     */
    private static int getTimeSeconds() {
        int seconds = 0;
        switch (getStageValue(level, 0)) {
            case 0:
                seconds = bonusTimeLimit / 1000;
                break;
            default:
                seconds = Math.abs(Unit.player.stats[47]) / 1000;
        }
        return seconds;
    }

    /**
     * Fills a triangle with six lines shrinking from 11 pixels to 1: axis 0 steps up, 1 down, 2
     * left, and any other value right.
     */
    private static void drawRing(int xb, int yb, int axis,
                                 int rInner) {
        if (axis == 0 || axis == 1) {
            int offX1 = xb - 5;
            int offX2 = xb + 5;
            int offY = yb;
            while (offX1 <= offX2) {
                drawLine(offX1, offY, offX2, offY);
                ++offX1;
                --offX2;
                offY += axis == 0 ? -1 : 1;
            }
        } else {
            int offX = xb;
            int offY1 = yb - 5;
            int offY2 = yb + 5;
            while (offY1 <= offY2) {
                drawLine(offX, offY1, offX, offY2);
                ++offY1;
                --offY2;
                offX += axis == 2 ? -1 : 1;
            }
        }
    }

    /**
     * Sound effects go through startTrack with dataID 1 and are dropped when audio is off or the
     * track is negative.
     */
    public static void playSound(int trackDat) {
        int track = trackDat;
        if (track < 0 || !audioEnabled) {
            return;
        }
        startTrack(1, track, false);
    }

    private static void playMusic(int music, boolean loop) {
        if (music < 0) {
            return;
        }
        // Music plays only when bonusUnlocked holds. If starting it fails, the resource named by
        // the first value of the track's trackTable pair is loaded and then released.
        if (bonusUnlocked) {
            int i = music << 1;
            try {
                startTrack(0, music, false);
            } catch (Exception e) {
                try {
                    Animation.loadResource("/3", AudioControl.trackTable[i]);
                    releaseResources();

                } catch (Exception e2) {
                }
            }
        }
    }

    public static void playEffect(int err, int track) {
        if (track < 0 || !audioEnabled) {
            return;
        }
        try {
            // Skips a track equal to either remembered track or to the one already playing; if the
            // check throws, the error is printed and the request still goes on.
            if (lastTrack != -1 && lastTrack == track ||
                    lastTrackAlt != -1 && lastTrackAlt == track ||
                    AudioPlayer.isPlaying() && AudioPlayer.currentIndex == track) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startTrack(err, track, false);
    }

    public static void stopSound(int d) {
        // Does nothing unless bonusUnlocked and isLoaded both hold.
        if (!bonusUnlocked || !isLoaded()) {
            return;
        }
        waitForAudio();
    }

    public static void pauseAudio() {
        waitForAudio();
    }

    /**
     * When either audio flag is set, queues a stop and then blocks the calling thread for 200 ms.
     */
    private static void waitForAudio() {
        if (audioEnabled || bonusUnlocked) {
            AudioPlayer.queueStop();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * dataID 0 is music and needs bonusUnlocked; dataID 1 and above are effects and need
     * audioEnabled.
     */
    private static void startTrack(int dataID, int track, boolean preload) {
        if (!audioEnabled && dataID >= 1) {
            return;
        }
        if (!bonusUnlocked && dataID == 0) {
            return;
        }

        // Each track has two trackTable values. The second, at 2*track+1, orders tracks against
        // each other, and a negative value disables the track; track 4 reads index 9.
        int duration = AudioControl.trackTable[(track << 1) + 1];
        if (duration < 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (lastFrameTime != -1) {
            // Tracks above 9 are dropped within 600 ms of the last request. The timestamp is
            // updated for every request that reaches this point, even ones rejected further down.
            if ((currentTime - lastFrameTime) < 600 && track > 9) {
                return;
            }
        }
        lastFrameTime = currentTime;

        try {
            // A playing track is not replaced by one with an equal or higher table value
            if (AudioPlayer.currentIndex != -1 && AudioPlayer.isPlaying()) {
                int playingDuration = AudioControl.trackTable[(AudioPlayer.currentIndex << 1) + 1];
                // Only a lower value interrupts the playing track: with 5 playing, a track valued
                // 3 is queued and one valued 5 is dropped.
                if (duration >= playingDuration) {
                    return;
                }
            }
            // Block the track that is already playing
            if (AudioPlayer.isPlaying() && track == AudioPlayer.currentIndex) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AudioPlayer.queuePlay(track, preload, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetCounters() {
        scrolled = 0;
        idleFlag = false;
        fightLevel = 0;
        idleCountB = 0;
    }

    /**
     * Call once per frame. A pending request moves to phase 2 when isLoaded is false, and the
     * tracks are swapped on the following call; an exception leaves the phase unchanged, so the
     * next call retries.
     */
    private static void updateTransition() {
        switch (transState) {
            case 0:
                // A track has been requested
                if (gameTicks >= 0) {
                    try {
                        if (isLoaded()) {
                            transElapsed = 0;
                            break;
                        }
                        transState = 2;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;

            case 1:
                // Phase 1 waits for more than 1000 ms of accumulated frame time before the swap.
                transElapsed += frameDeltaMs;
                if (transElapsed > 1000) {
                    transState = 2;
                    return;
                }
                break;

            case 2: // swap to the requested track
                // Stops the current audio before starting the requested music, then clears the
                // request so the swap runs once.
                stopSound(0);
                playMusic(gameTicks, inGame);
                resetTransition();
                break;
        }
    }

    /**
     * Also clears the pending request, which leaves updateTransition idle in phase 0.
     */
    public static void resetTransition() {
        transState = 0;
        transElapsed = 0;
        gameTicks = -1;
        inGame = false;
    }

    /**
     * Only records the request; updateTransition carries it out on later calls.
     */
    public static void setTransition(int track, boolean ingame) {
        gameTicks = track;
        inGame = ingame;
    }
}
