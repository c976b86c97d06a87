/*
 * Resets game progress, serialises units into the shared `memory` buffer, and parses level slot
 * data into per-chunk short arrays. `resetMemory` zeroes the buffer and sets the write cursor, and
 * each later `saveUnit` call appends at `cursorCount`, so those calls must follow a reset.
 * `loadSlot` counts the chunks in a slot and decodes each one with `readHeader` into
 * `allocLayers`, sizing every array by `chunkFieldCount`. `loadStructs` then copies that parse
 * into `layers`. Any later `loadSlot` for the same index only repeats the copy from the cached
 * parse. `loadNext` disposes and reloads the five entries of `sprites`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements GameConstants, EngineConstants, Runnable {
    public static int gameMode;

    public static boolean ready;

    public static boolean active;
    private static byte[] chunkTable;
    private static byte[] stateTable;
    private static int[] pairTable;
    private static boolean loaded;
    private static boolean gameRunning;
    public static Image logoImage;
    private static short[] hudLayouts;
    private static int[] chunkData;
    private static int[] chunkCounts;
    private static int[] chunkMax;
    private static int[] chunkOffsets;
    private static String uiText;
    private static boolean updated;
    private static int[] actors;
    public static byte[] bagitem;
    private static byte[] skillItemsC;
    private static byte[] skillItemsA;
    private static byte[] skillLevels;
    private static boolean inProgress;
    private static boolean touched;
    private static boolean finished;
    /**
     * Byte buffer that `saveUnit` appends unit records to, starting at the offset `resetMemory`
     * sets.
     */
    public static byte[] memory;
    /**
     * Next free offset in `memory`; every write in `saveUnit` advances it by the number of bytes
     * written.
     */
    private static int cursorCount;
    /**
     * Per slot, the chunk arrays handed out to the rest of the engine; rebuilt as copies of
     * `allocLayers` by `loadStructs`.
     */
    private static short[][][] layers;
    /**
     * Per slot, the decoded chunks as parsed by `loadSlot`, kept so that `layers` can be refreshed
     * without parsing the slot bytes again.
     */
    private static short[][][] allocLayers;
    private static Sprite[] sprites;
    private static Animation[] units;
    private static boolean loading;
    static boolean clipEnabled;
    static int clipX;
    static int clipY;
    private static byte phase;
    private static boolean resumed;
    private static boolean interrupted;
    private static int levelImpl;
    public static int levelBase;
    private static String errorMsg;
    private static short[] hudLayout;
    private static Display display;
    private static byte[] slotBuffer;

    /**
     * Returns progress to a new-game state and calls `openSlot()` last, after all counters are
     * cleared. The loop writes indexes 0 to 19, so the four item and skill arrays must hold at
     * least 20 entries.
     */
    private static void resetGame() {
        inProgress = false;
        actors[0] = 0;
        actors[1] = 0;
        touched = false;
        finished = false;
        for (int n = 0; n < 20; n++) {
            bagitem[n] = 0;
            skillItemsC[n] = 0;
            skillItemsA[n] = 0;
            skillLevels[n] = 0;
        }
        levelImpl = 1;
        levelBase = 0;
        phase = 0;
        openSlot();
    }

    /**
     * Zeroes the whole buffer and sets the cursor to 26, so unit records written by `saveUnit`
     * begin after the first 26 bytes.
     */
    static void resetMemory() {
        for(int i = 0; i < memory.length; i++) {
            memory[i] = 0;
        }
        cursorCount = 26;
    }

    // writes the unit's state into memory, the written fields depend on the mask of its kind
    public static void saveUnit(Unit u) {
        // Units carrying bit 21 (2097152) or bit 28 (268435456) of their param flags, the current
        // focus unit, a negative kind and kind 10 write nothing and leave the cursor unchanged.
        if (u.hasParamFlag(2097152) || u.hasParamFlag(268435456)
            || u == Unit.focus || 
            u.kind < 0 || u.kind == 10)
            return;
        // The per-kind mask selects record groups. They are written in the fixed order 2, 16, 4,
        // 8, 64, 32, 128, 256, not in bit order, and a reader must walk them in that same order.
        // For example, mask 130 (2 | 128) writes posX, posY and the visible byte, 5 bytes in all.
        int k = Unit.distanceTable[u.kind];
        if ((k & 2) != 0) {
            memWriteShort(memory, cursorCount, (short)u.posX);
            cursorCount += 2;
            memWriteShort(memory, cursorCount, (short)u.posY);
            cursorCount += 2;
        }
        if ((k & 16) != 0) {
            memWriteInt(memory, cursorCount, u.facing2);
            cursorCount += 4;
            memWriteInt(memory, cursorCount, u.health);
            cursorCount += 4;
        }
        if ((k & 4) != 0) {
            // Each of the four values is shifted right by 8 before the short cast, so only bits 8
            // to 23 are kept.
            memWriteShort(memory, cursorCount, (short)(u.dirX2 >> 8));
            cursorCount += 2;
            memWriteShort(memory, cursorCount, (short)(u.dirY2 >> 8));
            cursorCount += 2;
            memWriteShort(memory, cursorCount, (short)(u.accelX >> 8));
            cursorCount += 2;
            memWriteShort(memory, cursorCount, (short)(u.accelY >> 8));
            cursorCount += 2;
        }
        // Writes 4 bytes per stat, so the record length here depends on `stats.length` rather than
        // on the kind alone. A null `stats` array writes nothing even when bit 8 is set.
        if ((k & 8) != 0 && u.stats != null) {
            for (int n = 0; n < u.stats.length; n++) {
                memWriteInt(memory, cursorCount, u.stats[n]);
                cursorCount += 4;
            }
        }
        if ((k & 64) != 0) {
            memWriteShort(memory, cursorCount, (short)u.getDirection());
            cursorCount += 2;
            memWriteShort(memory, cursorCount, (short)u.anim.getFrame());
            cursorCount += 2;
            memWriteInt(memory, cursorCount, u.seed);
            cursorCount += 4;
        }
        if ((k & 32) != 0) {
            memWriteShort(memory, cursorCount, (short)(u.flags >> 16));
            cursorCount += 2;
            memWriteShort(memory, cursorCount, (short)u.state);
            cursorCount += 2;
            // The short cast keeps only the low 16 bits, sign-extended into the 4 written bytes. A
            // timer of 65535 is therefore stored as -1.
            memWriteInt(memory, cursorCount, (int)(short)u.timer);
            cursorCount += 4;
            memWriteInt(memory, cursorCount, (int)(short)u.rank);
            cursorCount += 4;
        }
        // The two flag groups each take a single byte (1 or 0) and advance the cursor by one. If
        // `memory` lacks room, Java raises `ArrayIndexOutOfBoundsException`.
        if ((k & 128) != 0)
            memory[cursorCount++] = (byte)(u.isVisible() ? 1 : 0);
        if ((k & 256) != 0)
            memory[cursorCount++] = (byte)(u.isAlive() ? 1 : 0);
    }

    /**
     * Requires all five `sprites` entries to be non-null, since each is disposed before its
     * reference is dropped. `System.gc()` runs between the two loops, so the disposed objects can
     * be collected before the final round of `loadResource` calls.
     */
    private static void loadNext() {
        units = null;
        for (int n = 0; n < 5; n++) {
            sprites[n].dispose();
            loadResource("/6", n);
            sprites[n] = null;
        }
        System.gc();
        for (int n = 0; n < 5; n++)
            loadResource("/6", n);
    }

    /**
     * `n` selects the slot, and `b` wraps the parse in a loading screen via `beginLoading("/7")`
     * and `endLoading()`.
     */
    private static void loadSlot(int n, boolean b) {
        // A slot parsed earlier is not decoded again; `layers` is only refreshed from the cached
        // `allocLayers`, and no loading screen is shown.
        if (layers[n] != null) {
            loadStructs(n);
            return;
        }
        if (b)
            beginLoading("/7");
        byte[] slot = loadSlotData(n);
        int n2 = 0;
        // count the chunks, each has an 8 byte header and a type dependent body
        for (int n3 = 0, n4; n3 < slot.length; n3 += (n4 + 8)) {
            n2++;
            switch (slot[n3] & 255) {
                case 201:
                    n4 = 9;
                    break;
                case 202:
                    n4 = 10;
                    break;
                case 203:
                    n4 = 14;
                    break;
                case 204:
                    n4 = 17;
                    break;
                case 205:
                    n4 = 20;
                    break;
                case 206:
                    n4 = 12;
                    break;
                case 207:
                    n4 = 21;
                    break;
                case 208:
                    n4 = 2;
                    break;
                default:
                    n4 = 0;
                    break;
            }
        }
        int ix = 0;
        // Both outer arrays are sized by the count from the first pass. The second pass then fills
        // exactly that many chunks, taking offsets from the decoding itself.
        allocLayers[n] = new short[n2][];
        layers[n] = new short[n2][];

        //go through chunks
        for (n2 = 0; n2 < allocLayers[n].length; n2++) {
            // Each chunk array holds the 5 header values from `readHeader` followed by the type's
            // body fields. A 201 chunk therefore gets 12 shorts, with body values in `s[5]` to
            // `s[11]`.
            allocLayers[n][n2] = new short[5 + chunkFieldCount(slot[ix] & 255)];
            short[] s;
            byte[] array;
            switch (slot[ix] & 255) {

                case 201:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    s[5] = memReadShort(array, ix);
                    ix += 2;
                    s[6] = memReadShort(array, ix);
                    ix += 2;
                    // Masking with 255 keeps bytes unsigned (0 to 255), while `memReadShort`
                    // fields take two bytes each.
                    s[7] = (short)(array[ix] & 255);
                    ++ix;
                    s[8] = (short)(array[ix] & 255);
                    ++ix;
                    s[9] = (short)(array[ix] & 255);
                    ++ix;
                    s[10] = (short)(array[ix] & 255);
                    ++ix;
                    s[11] = (short)(array[ix] & 255);
                    ++ix;
                    break;
                case 202:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    s[5] = memReadShort(array, ix);
                    ix += 2;
                    s[6] = memReadShort(array, ix);
                    ix += 2;
                    s[7] = (short)(array[ix] & 255);
                    ++ix;
                    s[8] = (short)(array[ix] & 255);
                    ++ix;
                    s[9] = (short)(array[ix] & 255);
                    ++ix;
                    s[10] = (short)(array[ix] & 255);
                    ++ix;
                    s[11] = (short)(array[ix] & 255);
                    ++ix;
                    s[12] = (short)(array[ix] & 255);
                    ++ix;
                    break;

                case 203:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    s[5] = memReadShort(array, ix);
                    ix += 2;
                    s[6] = memReadShort(array, ix);
                    ix += 2;
                    s[7] = (short)(array[ix] & 255);
                    ++ix;
                    s[8] = (short)(array[ix] & 255);
                    ++ix;
                    s[9] = (short)(array[ix] & 255);
                    ++ix;
                    s[10] = (short)(array[ix] & 255);
                    ++ix;
                    s[11] = (short)(array[ix] & 255);
                    ++ix;
                    s[12] = (short)(array[ix] & 255);
                    ++ix;
                    s[13] = (short)(array[ix] & 255);
                    ++ix;
                    s[14] = (short)(array[ix] & 255);
                    ++ix;
                    s[15] = (short)(array[ix] & 255);
                    ++ix;
                    s[16] = (short)(array[ix] & 255);
                    ++ix;
                    break;
                case 204:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    s[5] = memReadShort(array, ix);
                    ix += 2;
                    s[6] = memReadShort(array, ix);
                    ix += 2;
                    s[7] = (short)(array[ix] & 255);
                    ++ix;
                    s[8] = (short)(array[ix] & 255);
                    ++ix;
                    s[9] = (short)(array[ix] & 255);
                    ++ix;
                    s[10] = (short)(array[ix] & 255);
                    ++ix;
                    s[11] = (short)(array[ix] & 255);
                    ++ix;
                    s[12] = memReadShort(array, ix);
                    ix += 2;
                    s[13] = memReadShort(array, ix);
                    ix += 2;
                    s[14] = memReadShort(array, ix);
                    ix += 2;
                    s[15] = memReadShort(array, ix);
                    ix += 2;
                    
                    break;
                case 205:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    s[5] = (short)(array[ix] & 255);
                    ++ix;
                    s[6] = (short)(array[ix] & 255);
                    ++ix;
                    // Unlike its neighbours, this byte is stored signed (-128 to 127).
                    s[7] = array[ix];
                    ++ix;
                    s[8] = (short)(array[ix] & 255);
                    ++ix;
                    s[9] = (short)(array[ix] & 255);
                    ++ix;
                    s[10] = (short)(array[ix] & 255);
                    ++ix;
                    s[11] = (short)(array[ix] & 255);
                    ++ix;
                    s[12] = (short)(array[ix] & 255);
                    ++ix;
                    s[13] = memReadShort(array, ix);
                    ix += 2;
                    s[14] = memReadShort(array, ix);
                    ix += 2;
                    s[15] = memReadShort(array, ix);
                    ix += 2;
                    s[16] = memReadShort(array, ix);
                    ix += 2;
                    // Two bytes are skipped here, and this field is set to -1 regardless of their
                    // content, keeping the 20-byte body length in step.
                    s[17] = -1;
                    ix += 2;
                    s[18] = memReadShort(array, ix);
                    ix += 2;
                    break;
                case 206:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    s[5] = (short)(array[ix] & 255);
                    ++ix;
                    s[6] = memReadShort(array, ix);
                    ix += 2;
                    s[7] = memReadShort(array, ix);
                    ix += 2;
                    s[8] = (short)(array[ix] & 255);
                    ++ix;
                    s[9] = (short)(array[ix] & 255);
                    ++ix;
                    s[10] = (short)(array[ix] & 255);
                    ++ix;
                    s[11] = (short)(array[ix] & 255);
                    ++ix;
                    s[12] = (short)(array[ix] & 255);
                    ++ix;
                    s[13] = (short)(array[ix] & 255);
                    ++ix;
                    s[14] = (short)(array[ix] & 255);
                    ++ix;
                    break;
                case 207:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    // Every single-byte field of a 207 chunk is stored signed, and the last four
                    // fields are shorts. That gives 13 + 4 = 17 fields from 21 bytes.
                    s[5] = (short)array[ix];
                    ++ix;
                    s[6] = (short)array[ix];
                    ++ix;
                    s[7] = (short)array[ix];
                    ++ix;
                    s[8] = (short)array[ix];
                    ++ix;
                    s[9] = (short)array[ix];
                    ++ix;
                    s[10] = (short)array[ix];
                    ++ix;
                    s[11] = (short)array[ix];
                    ++ix;
                    s[12] = (short)array[ix];
                    ++ix;
                    s[13] = (short)array[ix];
                    ++ix;
                    s[14] = (short)array[ix];
                    ++ix;
                    s[15] = (short)array[ix];
                    ++ix;
                    s[16] = (short)array[ix];
                    ++ix;
                    s[17] = (short)array[ix];
                    ++ix;
                    s[18] = memReadShort(array, ix);
                    ix += 2;
                    s[19] = memReadShort(array, ix);
                    ix += 2;
                    s[20] = memReadShort(array, ix);
                    ix += 2;
                    s[21] = memReadShort(array, ix);
                    ix += 2;
                    break;
                case 208:
                    s = allocLayers[n][n2];
                    array = slot;
                    ix = readHeader(slot, ix, s);
                    // A 208 body is two unsigned bytes, so the chunk spans 10 bytes and its array
                    // 7 shorts.
                    s[5] = (short)(array[ix] & 255);
                    ++ix;
                    s[6] = (short)(array[ix] & 255);
                    ++ix;
                    break;
                default:
                    break;
            }
        }
        //copy data back to the layers from allocation
        loadStructs(n);
        if (b)
            endLoading();
    }

    /**
     * Rebuilds every entry of `layers[n]` as a fresh copy of the matching `allocLayers[n]` chunk,
     * sized by the type in element 0. Edits made through `layers` therefore never reach the parsed
     * data, and the next call restores the parsed values. `layers[n]` must already be allocated,
     * which `loadSlot` does before its first call.
     */
    private static void loadStructs(int n) {
        int n2;
        int n3;
        for (n2 = allocLayers[n].length - 1; n2 >= 0; n2--) {
            n3 = 5 + chunkFieldCount(allocLayers[n][n2][0]);
            layers[n][n2] = new short[n3];
            for (int n4 = n3 - 1; n4 >= 0; n4--)
                layers[n][n2][n4] = allocLayers[n][n2][n4];
        }
    }

    // reads the 8 byte chunk header into array2[0..4] and returns the offset after it
    private static int readHeader(byte[] array, int i, short[] array2) {
       
        // Element 0 is the unsigned type byte, elements 1 to 3 are three shorts, and element 4 is
        // one unsigned byte, for 1 + 6 + 1 = 8 bytes.
        array2[0] = (short)(array[i] & 255);
        array2[1] = memReadShort(array, ++i);
        i += 2;
        array2[2] = memReadShort(array, i);
        i += 2;
        array2[3] = memReadShort(array, i);
        i += 2;
        array2[4] = (short)(array[i] & 255);
        ++i;
        return i;
    }

    /**
     * Gives the number of body fields after the 5 header slots, which differs from the body byte
     * length whenever shorts are present. A 204 body, for example, has 2 shorts, 5 bytes and 4
     * shorts: 11 fields from 17 bytes. Unknown types return 0, giving a header-only array of 5.
     */
    private static int chunkFieldCount(int n) {
        switch (n) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 11;
            case 205:
                return 14;
            case 206:
                return 10;
            case 207:
                return 17;
            case 208:
                return 2;
            default:
                return 0;
        }
    }
}
