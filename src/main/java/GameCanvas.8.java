/*
 * Holds the game's shared state in static fields and moves it between memory, a stored save record
 * and per-level data tables. writeSaveRecord patches a 124-byte save record from the current flags
 * and settings, and resetSaveState zeroes those fields and writes fresh save data. clearSaveBuffer
 * resets the cacheBytes cursor, then each writeEntityState call appends one entity's fields to
 * cacheBytes in a fixed order. decodeLevelFrames parses a level's binary record list into
 * frameData once and copies it into mapLayers through trimFrameData. unloadLevels releases three
 * of the six sprites and reloads all six slots.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController engine;
    public static boolean gameRunning;
    public static boolean loaded;
    public static int selectedIndex;
    public static int levelIndex;
    private static boolean dirty;
    private static boolean refreshNeeded;
    /**
     * Index 0 is written to save byte 7 and indices 1 and 2 to bytes 8 and 9.
     */
    public static int[] counters;
    /**
     * Per-level flags indexed by (level << 1) + lastHitIndex; resetSaveState clears entries 0 to
     * 19, and the record stores them from offset 96.
     */
    public static byte[] flagBits;
    /**
     * Same indexing as flagBits; stored at record offset 36, with bitPlaneB at 56 and bitPlaneC at
     * 76, each block 20 bytes long.
     */
    private static byte[] bitPlaneA;
    private static byte[] bitPlaneB;
    private static byte[] bitPlaneC;
    /**
     * Added to twice the level number to pick one of two slots per level in the four per-level
     * arrays.
     */
    public static int lastHitIndex;
    private static boolean soundEnabled;
    private static boolean playing;
    private static boolean confirmPending;
    private static int difficulty;
    private static int mode;
    /**
     * Output buffer for writeEntityState, filled from the offset held in playerLives.
     */
    public static byte[] cacheBytes;
    /**
     * Used as the write cursor into cacheBytes, not as a life count: clearSaveBuffer sets it to
     * 26, and each field writeEntityState writes advances it.
     */
    private static int playerLives;
    /**
     * Per level, fresh copies of the frameData entries made by trimFrameData.
     */
    private static short[][][] mapLayers;
    /**
     * Per level, one parsed short array per level record, kept so mapLayers can be rebuilt without
     * parsing again.
     */
    private static short[][][] frameData;
    static Sprite2[] sprites;
    private static SpriteSet[] sprites2;
    static int frameTick;
    private static byte checksum;
    private static int lastChoice;
    public static int hudX;
    private static boolean saveCreated;
    public static Sprite2[] layers;
    private static GameEngine[] entities;
    static GameCanvas instance;
    private static Hashtable resourceTable;

    /**
     * Loads the save record, rebuilding it first if it is missing, shorter than 124 bytes or has
     * byte 0 not equal to 1, then overwrites its settings and per-level bytes and stores it again.
     * The per-level part uses the levelIndex field; the level argument only sets byte 6 and, when
     * it is -1 with force, selects the all-levels copy.
     */
    private static void writeSaveRecord(int level, boolean force) {
        String message = "Loading RMS...";
        byte[] record = null;
        // The record is read a second time because writeSaveData writes a fresh record, and
        // saveCreated tells other code that it happened.
        if ((record = loadRecord("IronMan3_v")) == null || record.length < 124 || record[0] != 1) {
            saveCreated = true;
            writeSaveData();
            record = loadRecord("IronMan3_v");
        }

        // Clamps the level to 0..9: -1 gives 0 and 12 gives 9.
        record[6] = level < 0 ? 0 : (byte)level;
        if (record[6] > 9) {
            record[6] = 9;
        }

        // Byte 7 holds counters[0] only during play, is 0 otherwise, and is capped at 9 by the
        // check below.
        if (!playing) {
            record[7] = 0;
        } else {
            record[7] = (byte)counters[0];
        }

        record[8] = (byte)counters[1];
        record[9] = (byte)counters[2];
        if (record[7] > 9) {
            record[7] = 9;
        }

        record[13] = (byte)lastHitIndex;
        int i;
        int offset;
        int slot;
        // With level -1 and force, the current lastHitIndex slot of all ten levels is copied, for
        // example i = 4 and lastHitIndex 1 give index 9, written to bytes 105, 45, 65 and 85.
        if (level == -1 && force) {
            for(i = 0; i <= 9; ++i) {
                record[96 + (i << 1) + lastHitIndex] = flagBits[(i << 1) + lastHitIndex];
                record[36 + (i << 1) + lastHitIndex] = bitPlaneA[(i << 1) + lastHitIndex];
                record[56 + (i << 1) + lastHitIndex] = bitPlaneB[(i << 1) + lastHitIndex];
                record[76 + (i << 1) + lastHitIndex] = bitPlaneC[(i << 1) + lastHitIndex];
            }
        } else {
            // flagBits is always copied, but each bit plane byte is copied only while its stored
            // value is still 0 unless force is set, so a nonzero stored plane value survives a
            // later save. Example: levelIndex 3 and lastHitIndex 1 give index 7, written to bytes
            // 103, 43, 63 and 83.
            record[96 + (levelIndex << 1) + lastHitIndex] = flagBits[(levelIndex << 1) + lastHitIndex];
            offset = 36 + (levelIndex << 1);
            slot = lastHitIndex;
            if (record[offset + slot] == (byte)0 || force) {
                record[36 + (levelIndex << 1) + lastHitIndex] = bitPlaneA[(levelIndex << 1) + lastHitIndex];
            }

            offset = 56 + (levelIndex << 1);
            slot = lastHitIndex;
            if (record[offset + slot] == (byte)0 || force) {
                record[56 + (levelIndex << 1) + lastHitIndex] = bitPlaneB[(levelIndex << 1) + lastHitIndex];
            }

            offset = 76 + (levelIndex << 1);
            slot = lastHitIndex;
            if (record[offset + slot] == (byte)0 || force) {
                record[76 + (levelIndex << 1) + lastHitIndex] = bitPlaneC[(levelIndex << 1) + lastHitIndex];
            }
        }

        // The remaining settings go to fixed bytes; byte 13 is written again here with the same
        // value.
        record[15] = (byte)mode;
        record[14] = playing ? (byte)1 : 0;
        record[120] = confirmPending ? (byte)1 : 0;
        record[13] = (byte)lastHitIndex;
        record[10] = (byte)difficulty;
        record[11] = soundEnabled ? (byte)1 : 0;
        // A lastChoice of 0 is stored as 1, so byte 122 is never 0.
        if (lastChoice != 0) {
            record[122] = (byte)lastChoice;
        } else {
            record[122] = 1;
        }

        record[121] = (byte)hudX;
        record[123] = checksum;
        saveRecord("IronMan3_v", record);
    }

    /**
     * Zeroes sound, play and confirm flags, counters 0 and 1, and the first 20 entries of the four
     * per-level arrays, then sets lastChoice to 1 and writes the save data. counters[2] is left as
     * it is.
     */
    private static void resetSaveState() {
        soundEnabled = false;
        counters[0] = 0;
        counters[1] = 0;
        playing = false;
        confirmPending = false;

        for(int i = 0; i < 20; ++i) {
            flagBits[i] = 0;
            bitPlaneA[i] = 0;
            bitPlaneB[i] = 0;
            bitPlaneC[i] = 0;
        }

        lastChoice = 1;
        hudX = 0;
        checksum = 0;
        writeSaveData();
    }

    /**
     * Zeroes the whole entity buffer and moves the cursor to 26, so entity data starts after the
     * first 26 bytes.
     */
    static void clearSaveBuffer() {
        int i = 0;

        for(int length = cacheBytes.length; i < length; ++i) {
            cacheBytes[i] = 0;
        }

        playerLives = 26;
    }

    /**
     * Appends one entity's fields to cacheBytes at the playerLives cursor, choosing groups by the
     * bits of saveFlags for the entity's type. Entities with either skip flag set, the player,
     * negative types and type 10 write nothing. Groups always come in the order bit 2, 16, 4, 8,
     * 64, 32, 128, 256, so a reader must use the same order; for example flags 6 give state and
     * timer then four position shorts, 12 bytes.
     */
    public static void writeEntityState(GameEngine entity) {
        if (!entity.hasFlag(2097152) && !entity.hasFlag(268435456) && entity != GameEngine.player
                && entity.type >= 0 && entity.type != 10) {
            int flags = GameEngine.saveFlags[entity.type];
            if ((flags & 2) != 0) {
                writeShort(cacheBytes, playerLives, (short)entity.state);
                playerLives += 2;
                writeShort(cacheBytes, playerLives, (short)entity.stateTimer);
                playerLives += 2;
            }

            if ((flags & 16) != 0) {
                writeInt(cacheBytes, playerLives, entity.originX);
                playerLives += 4;
                writeInt(cacheBytes, playerLives, entity.originY);
                playerLives += 4;
            }

            // Position and velocity drop their low 8 bits before being cut to shorts, so 0x1234 is
            // written as 0x12.
            if ((flags & 4) != 0) {
                writeShort(cacheBytes, playerLives, (short)(entity.posX >> 8));
                playerLives += 2;
                writeShort(cacheBytes, playerLives, (short)(entity.posY >> 8));
                playerLives += 2;
                writeShort(cacheBytes, playerLives, (short)(entity.velX >> 8));
                playerLives += 2;
                writeShort(cacheBytes, playerLives, (short)(entity.velY >> 8));
                playerLives += 2;
            }

            // Writes four bytes per params element, so its length decides how many bytes follow; a
            // null array writes nothing even when bit 8 is set.
            if ((flags & 8) != 0 && entity.params != null) {
                for(int i = 0; i < entity.params.length; ++i) {
                    writeInt(cacheBytes, playerLives, entity.params[i]);
                    playerLives += 4;
                }
            }

            if ((flags & 64) != 0) {
                writeShort(cacheBytes, playerLives, (short)entity.getAnimationId());
                playerLives += 2;
                writeShort(cacheBytes, playerLives, (short)entity.spriteSet.currentFrame);
                playerLives += 2;
                writeInt(cacheBytes, playerLives, entity.animTimer);
                playerLives += 4;
            }

            // Health keeps only its upper 16 bits; the offsets are cut to shorts and then written
            // as 4-byte ints, so 12 bytes in all.
            if ((flags & 32) != 0) {
                writeShort(cacheBytes, playerLives, (short)(entity.health >> 16));
                playerLives += 2;
                writeShort(cacheBytes, playerLives, (short)entity.maxHealth);
                playerLives += 2;
                writeInt(cacheBytes, playerLives, (int)(short)entity.offsetX);
                playerLives += 4;
                writeInt(cacheBytes, playerLives, (int)(short)entity.offsetY);
                playerLives += 4;
            }

            // The two flag bits add one byte each, 1 for true and 0 for false.
            if ((flags & 128) != 0) {
                cacheBytes[playerLives++] = entity.isActive() ? (byte)1 : 0;
            }

            if ((flags & 256) != 0) {
                cacheBytes[playerLives++] = entity.isFlipped() ? (byte)1 : 0;
            }
        }
    }

    /**
     * Drops sprites2, then releases, reloads and nulls sprites 0, 2 and 4, leaving 1, 3 and 5 in
     * place. After a garbage collection, reloadWidget runs again for all six indices.
     */
    private static void unloadLevels() {
        sprites2 = null;

        for(int i = 0; i < 6; ++i) {
            if (i != 5 && i != 1 && i != 3) {
                sprites[i].release();
                reloadWidget("/6", i);
                sprites[i] = null;
            }
        }

        System.gc();

        for(int i = 0; i < 6; ++i) {
            reloadWidget("/6", i);
        }
    }

    /**
     * Parses a level's record data only on first use; later calls skip parsing and rebuild the
     * mapLayers copies from frameData.
     */
    private static void decodeLevelFrames(int index, boolean force) {
        if (mapLayers[index] != null) {
            trimFrameData(index);
        } else {
            int level = index;
            // The first pass only counts records by stepping over 8 header bytes plus a body
            // length set by type, so the arrays can be sized before parsing. An unknown type
            // counts as a header with no body.
            byte[] data = loadResource(index);
            int count = 0;

            int recordBytes;
            // Each record is an 8-byte header followed by a type-dependent body.
            for(int pos = 0; pos < data.length; pos += 8 + recordBytes) {
                ++count;
                int type = data[pos] & 255;
                switch (type) {
                    case 201:
                        recordBytes = 9;
                        break;
                    case 202:
                        recordBytes = 10;
                        break;
                    case 203:
                        recordBytes = 14;
                        break;
                    case 204:
                        recordBytes = 17;
                        break;
                    case 205:
                        recordBytes = 20;
                        break;
                    case 206:
                        recordBytes = 12;
                        break;
                    case 207:
                        recordBytes = 21;
                        break;
                    case 208:
                        recordBytes = 2;
                        break;
                    default:
                        recordBytes = 0;
                }
            }

            // The second pass reads each record into an array of 5 header slots plus
            // frameRecordSize(type) body slots. Shorts take two bytes but one slot, so type 201
            // uses 9 body bytes for 7 slots.
            int readPos = 0;
            frameData[level] = new short[count][];
            mapLayers[level] = new short[count][];

            for(int i = 0; i < count; ++i) {
                int type = data[readPos] & 255;
                int size = 5 + frameRecordSize(type);
                frameData[level][i] = new short[size];
                switch (type) {
                    case 201:
                        // Two shorts, then five unsigned bytes; types 202 and 203 only add more
                        // unsigned bytes.
                        short[] entry = frameData[level][i];
                        byte[] src = data;
                        int pos = readFrameHeader(data, readPos, entry);
                        entry[5] = readShort(src, pos);
                        entry[6] = readShort(src, pos + 2);
                        pos = pos + 2 + 2;
                        entry[7] = (short)(src[pos++] & 255);
                        entry[8] = (short)(src[pos++] & 255);
                        entry[9] = (short)(src[pos++] & 255);
                        entry[10] = (short)(src[pos++] & 255);
                        entry[11] = (short)(src[pos++] & 255);
                        readPos = pos;
                        break;
                    case 202:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        entry[5] = readShort(src, pos);
                        entry[6] = readShort(src, pos + 2);
                        pos = pos + 2 + 2;
                        entry[7] = (short)(src[pos++] & 255);
                        entry[8] = (short)(src[pos++] & 255);
                        entry[9] = (short)(src[pos++] & 255);
                        entry[10] = (short)(src[pos++] & 255);
                        entry[11] = (short)(src[pos++] & 255);
                        entry[12] = (short)(src[pos++] & 255);
                        readPos = pos;
                        break;
                    case 203:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        entry[5] = readShort(src, pos);
                        entry[6] = readShort(src, pos + 2);
                        pos = pos + 2 + 2;
                        entry[7] = (short)(src[pos++] & 255);
                        entry[8] = (short)(src[pos++] & 255);
                        entry[9] = (short)(src[pos++] & 255);
                        entry[10] = (short)(src[pos++] & 255);
                        entry[11] = (short)(src[pos++] & 255);
                        entry[12] = (short)(src[pos++] & 255);
                        entry[13] = (short)(src[pos++] & 255);
                        entry[14] = (short)(src[pos++] & 255);
                        entry[15] = (short)(src[pos++] & 255);
                        entry[16] = (short)(src[pos++] & 255);
                        readPos = pos;
                        break;
                    case 204:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        entry[5] = readShort(src, pos);
                        entry[6] = readShort(src, pos + 2);
                        pos = pos + 2 + 2;
                        entry[7] = (short)(src[pos++] & 255);
                        entry[8] = (short)(src[pos++] & 255);
                        entry[9] = (short)(src[pos++] & 255);
                        entry[10] = (short)(src[pos++] & 255);
                        entry[11] = (short)(src[pos++] & 255);
                        // Type 204 ends with four shorts after its five bytes: 17 body bytes in 11
                        // slots.
                        entry[12] = readShort(src, pos);
                        entry[13] = readShort(src, pos + 2);
                        entry[14] = readShort(src, pos + 2 + 2);
                        entry[15] = readShort(src, pos + 2 + 2 + 2);
                        readPos = pos + 2 + 2 + 2 + 2;
                        break;
                    case 205:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        // Slot 7 is a signed byte, unlike its neighbours. Of the six trailing
                        // shorts, the one at pos + 8 is stepped over while slot 17 is set to -1,
                        // so 20 bytes fill 14 slots.
                        entry[5] = (short)(src[pos++] & 255);
                        entry[6] = (short)(src[pos++] & 255);
                        entry[7] = src[pos++];
                        entry[8] = (short)(src[pos++] & 255);
                        entry[9] = (short)(src[pos++] & 255);
                        entry[10] = (short)(src[pos++] & 255);
                        entry[11] = (short)(src[pos++] & 255);
                        entry[12] = (short)(src[pos++] & 255);
                        entry[13] = readShort(data, pos);
                        entry[14] = readShort(src, pos + 2);
                        entry[15] = readShort(src, pos + 2 + 2);
                        entry[16] = readShort(src, pos + 2 + 2 + 2);
                        entry[17] = (short)-1;
                        entry[18] = readShort(src, pos + 2 + 2 + 2 + 2 + 2);
                        readPos = pos + 2 + 2 + 2 + 2 + 2 + 2;
                        break;
                    case 206:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        // One unsigned byte, two shorts, then seven unsigned bytes: 12 body bytes.
                        entry[5] = (short)(src[pos++] & 255);
                        entry[6] = readShort(data, pos);
                        entry[7] = readShort(src, pos + 2);
                        pos += 2 + 2;
                        entry[8] = (short)(src[pos++] & 255);
                        entry[9] = (short)(src[pos++] & 255);
                        entry[10] = (short)(src[pos++] & 255);
                        entry[11] = (short)(src[pos++] & 255);
                        entry[12] = (short)(src[pos++] & 255);
                        entry[13] = (short)(src[pos++] & 255);
                        entry[14] = (short)(src[pos++] & 255);
                        readPos = pos;
                        break;
                    case 207:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        // All thirteen bytes here are read signed, so 0xFF becomes -1, then four
                        // shorts follow: 21 body bytes in 17 slots.
                        entry[5] = src[pos++];
                        entry[6] = src[pos++];
                        entry[7] = src[pos++];
                        entry[8] = src[pos++];
                        entry[9] = src[pos++];
                        entry[10] = src[pos++];
                        entry[11] = src[pos++];
                        entry[12] = src[pos++];
                        entry[13] = src[pos++];
                        entry[14] = src[pos++];
                        entry[15] = src[pos++];
                        entry[16] = src[pos++];
                        entry[17] = src[pos++];
                        entry[18] = readShort(src, pos);
                        entry[19] = readShort(src, pos + 2);
                        entry[20] = readShort(src, pos + 2 + 2);
                        entry[21] = readShort(src, pos + 2 + 2 + 2);
                        readPos = pos + 2 + 2 + 2 + 2;
                        break;
                    case 208:
                        entry = frameData[level][i];
                        src = data;
                        pos = readFrameHeader(data, readPos, entry);
                        entry[5] = (short)(src[pos++] & 255);
                        entry[6] = (short)(src[pos++] & 255);
                        readPos = pos;
                }
            }

            // mapLayers is filled only after every record is parsed.
            trimFrameData(level);
        }
    }

    /**
     * Replaces every mapLayers entry of the level with a fresh copy of the matching frameData
     * entry, sized from the type in slot 0, so any change made to the old mapLayers arrays is
     * lost. frameData for the level must already exist.
     */
    private static void trimFrameData(int index) {
        for(int i = frameData[index].length - 1; i >= 0; --i) {
            int size = 5 + frameRecordSize(frameData[index][i][0]);
            mapLayers[index][i] = new short[size];

            for(int j = size - 1; j >= 0; --j) {
                mapLayers[index][i][j] = frameData[index][i][j];
            }
        }

    }

    // Reads the 8-byte record header into the first five slots and returns the offset after it.
    private static int readFrameHeader(byte[] data, int pos, short[] entry) {
        // Layout is one unsigned type byte, three shorts and one unsigned byte; with pos 0 the
        // shorts come from bytes 1, 3 and 5 and the result is 8.
        entry[0] = (short)(data[pos] & 255);
        entry[1] = readShort(data, pos + 1);
        entry[2] = readShort(data, pos + 1 + 2);
        entry[3] = readShort(data, pos + 1 + 2 + 2);
        entry[4] = (short)(data[pos + 1 + 2 + 2 + 2] & 255);
        return pos + 1 + 2 + 2 + 2 + 1;
    }

    // Number of values that follow the five header values for a record type.
    private static int frameRecordSize(int type) {
        // Slot counts, not byte counts: 204 has 11 slots but 17 body bytes. Types outside 201 to
        // 208 give 0, which leaves only the five header slots.
        switch (type) {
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
