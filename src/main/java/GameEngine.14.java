/*
 * Loads numbered entries from a resource archive split into block files and decodes
 * LZMA-compressed entries in memory. It also provides drawing helpers that send clip and shape
 * calls either to a Sprite pixel buffer or to the MIDP Graphics. openArchive reads the block
 * header and the first offset table. seekEntry then moves the shared stream to an entry and reads
 * its flag byte, and readEntry or getEntryObject consumes the payload. All of these share the
 * static stream, position counter and range-decoder fields, so only one entry can be read at a
 * time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all callers share one archive stream and one decoder state.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {

    // -------------------------------------------------------------------------
    // Static fields
    // -------------------------------------------------------------------------
    public static int level;
    private static int speedScale;
    private static int progressTotal;
    private static boolean hasSave;
    private static int[] cellFlags;
    private static int[] optionIds;
    private static int[] buttonIds;
    private static int[] defaultValues;
    private static boolean confirmPending;
    private static boolean backPressed;
    private static int[] actorIds;
    private static byte lastButton;
    private static int[][] frameTable;
    public static int currentFrame;
    private static boolean buttonHeld;
    private static boolean hasEffectB;
    public static Sprite[] layers;
    private static String helpText;
    private static short[] helpLayout;
    public static boolean isLoadingScreen;
    private static Unit[] actorQueue;
    private static int[][] cellPositions;
    private static int[][] cellSizes;
    private static byte[][] dataRows;
    public static Graphics g = null;
    /**
     * Default width returned by getScreenWidth; screenHeight defaults to 320 in the same way.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static String archiveName;
    private static InputStream resourceStream;
    /**
     * openStream reads from archiveBytes when this is 3 and from a class resource when it is 1;
     * openArchive sets it to 1.
     */
    private static int archiveMode;
    private static byte[] archiveBytes;
    private static int archiveOffset;
    /**
     * Bytes consumed from the current stream since it was opened; seekEntry compares it with the
     * absolute offsets in entryOffsets to choose between skipping forward and reopening.
     */
    private static int archivePosition;
    /**
     * Holds the first header short; loadBlockOffsets uses it as the index one past the last entry
     * to size the final block's table.
     */
    private static short cameraShift;
    /**
     * Stream offset of each entry in the current block plus one closing offset, so entry i spans
     * offsets[i] to offsets[i+1].
     */
    private static int[] entryOffsets;
    private static short blockCount;
    /**
     * First global entry index held in each block, in ascending order as seekEntry's backward scan
     * expects.
     */
    private static short[] blockOffsets;
    private static int currentBlock;
    /**
     * The entry's flag byte, reduced by 127 when that byte marks the entry as compressed.
     */
    static int entryLength;
    private static boolean compressed;
    private static byte[] dataB;
    private static byte[][] stringTable;
    private static byte[] dataC;
    /**
     * Holds the length of the compressed input buffer, used to place the padding byte.
     */
    private static int dictSize;
    /**
     * Range coder state is kept in longs so unsigned 32-bit values fit.
     */
    private static long rangeRange;
    private static long rangeCode;
    /**
     * Decompressed output, which also serves as the window that matches copy from.
     */
    private static byte[] chunkBuffer;
    private static int inputPos;
    /**
     * Adaptive 11-bit probabilities, all reset to 1024 (one half) before each entry.
     */
    private static short[] probs;
    /**
     * Reset before an in-place object parse and added to archivePosition afterwards.
     */
    private static int bytesRead = 0;

    // -------------------------------------------------------------------------
    // LZMA decompression
    // -------------------------------------------------------------------------

    private static byte[] readEntry(int entryIndex) {
        // Positions the stream at the entry, consumes its flag byte (setting compressed) and
        // returns the remaining payload size.
        int size = seekEntry(entryIndex);
        byte[] rawData = null;
        if (compressed) {
            try {
                InputStream stream = resourceStream;
                // One spare byte beyond the payload gives the decoder's normalisation a readable
                // byte after the data ends.
                byte[] input = new byte[size + 1];
                readFromStream(stream, input, 0, size);
                int decompressedSize = 0;
                // LZMA header bytes 5 to 8 hold the low 32 bits of the unpacked size,
                // little-endian; bytes 1 to 4 and 9 to 12 are skipped, since decoding starts at
                // 13.
                for (int i = 0; i < 4; i++) {
                    decompressedSize += (input[i + 5] & 0xFF) << (i << 3);
                }
                // properties byte: (pb * 5 + lp) * 9 + lc
                int props = input[0] & 0xFF;
                // Example: props 93 gives pb 93/45 = 2, lp (93%45)/9 = 0, lc 3%9 = 3.
                int pb = props / 45;
                int lp = props % 45 / 9;
                int lc = props % 45 % 9;
                // Literal coders take 768 probabilities per context from offset 1846 onward; with
                // lc 3 and lp 0 this is 1846 + 6144 = 7990 slots.
                int probCount = 1846 + (768 << lc + lp);
                chunkBuffer = new byte[decompressedSize];
                probs = new short[probCount];
                int probBytes = probCount << 1;
                int probsNeeded = 1846 + (768 << lc + lp);
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                // With pb 2 the mask is 3, so posState cycles 0 to 3 with the output position.
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probBytes >= probsNeeded << 1) {
                    for (int i = 0; i < probsNeeded; i++) {
                        probs[i] = 1024;
                    }
                    dataC = input;
                    dictSize = input.length;
                    // The first five bytes after the 13-byte header prime rangeCode; the range
                    // starts at 2^32 - 1.
                    inputPos = 13;
                    rangeCode = 0L;
                    rangeRange = 4294967295L;
                    dataC[dictSize - 1] = -1;
                    for (int i = 0; i < 5; i++) {
                        rangeCode = rangeCode << 8 | dataC[inputPos++] & 0xFF;
                    }
                    // Each pass emits one literal, one short-rep byte, or a run of copied bytes.
                    while (outPos < decompressedSize) {
                        int posState = outPos & posMask;
                        // Match-or-literal bit selected by state and posState; 0 means a literal
                        // follows.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // Context from the low lp bits of the position and the top lc bits of
                            // the previous byte; for example lc 3, lp 0 and prevByte 0xA5 give 5,
                            // so base = 1846 + 3840 = 5686.
                            int base = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                            if (state < 4)       state = 0;
                            else if (state < 10) state -= 3;
                            else                 state -= 6;
                            // Right after a match, each literal bit is coded under the matching
                            // bit of the byte at distance rep0, at offset 256 or 512 into the
                            // literal block. Once a decoded bit differs, the remaining bits use
                            // the plain tree.
                            if (afterMatch != 0) {
                                byte matchByte = chunkBuffer[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(base + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        while (symbol < 256) {
                                            symbol = symbol << 1 | decodeBit(base + symbol);
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xFF;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                // Symbol starts at 1 and leaves the loop between 256 and 511; its
                                // low 8 bits are the byte.
                                while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {
                                }
                                prevByte = symbol & 0xFF;
                            }
                            chunkBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        // Makes the next literal use matched decoding.
                        afterMatch = 1;
                        int matchLength;
                        // A 1 here means a stored distance is reused; a 0 means a new distance is
                        // decoded.
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                // A 0 here is a short rep: one byte copied from rep0 and no length
                                // decoded.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = (state < 7) ? 9 : 11;
                                    prevByte = chunkBuffer[outPos - rep0] & 0xFF;
                                    chunkBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                // Picks rep1, rep2 or rep3 and moves it to the front, shifting the
                                // distances it passed back by one place.
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // Lengths for repeated distances come from the coder block at 1332,
                            // and new matches use the block at 818.
                            matchLength = decodeDistance(1332, posState);
                            state = (state < 7) ? 8 : 11;
                        } else {
                            // A new distance pushes the stored ones back; rep0 is overwritten
                            // below.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = (state < 7) ? 7 : 10;
                            matchLength = decodeDistance(818, posState);
                            // The distance slot comes from one of four 6-bit trees chosen by
                            // length: decoded lengths 0, 1, 2, and 3 or more.
                            int posSlot = decodeDirectBits(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
                            if (posSlot >= 4) {
                                // Slots 4 and up encode two top bits plus numDirectBits low bits;
                                // slot 9 gives 3 bits and distBase (2|1)<<3 = 24, covering 24 to
                                // 31.
                                int numDirectBits = (posSlot >> 1) - 1;
                                int distBase = (2 | posSlot & 1) << numDirectBits;
                                if (posSlot < 14) {
                                    rep0 = distBase + decodeBitTree(distBase + 688 - posSlot - 1, numDirectBits);
                                } else {
                                    // direct bits, decoded without probabilities
                                    long range = rangeRange;
                                    long code = rangeCode;
                                    int direct = 0;
                                    // All but the low four bits are equiprobable. Each step halves
                                    // the range and subtracts it when the code is at least that
                                    // large, and the low four bits then use the reverse tree at
                                    // 802.
                                    for (int i = numDirectBits - 4; i > 0; i--) {
                                        range >>= 1;
                                        direct <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            direct |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | dataC[inputPos++] & 0xFF;
                                        }
                                    }
                                    rangeRange = range;
                                    rangeCode = code;
                                    rep0 = distBase + (direct << 4) + decodeBitTree(802, 4);
                                }
                            } else {
                                // Slots 0 to 3 are the distance itself.
                                rep0 = posSlot;
                            }
                            // Stored distances are one less than the back-reference, so rep0 of 1
                            // after this increment copies the previous byte.
                            rep0++;
                        }
                        // Decoded lengths run 0 to 271, so real lengths run 2 to 273.
                        matchLength += 2;
                        // Copies byte by byte so an overlapping match (rep0 smaller than the
                        // length) repeats fresh output; it stops at decompressedSize even if
                        // length remains.
                        do {
                            prevByte = chunkBuffer[outPos - rep0] & 0xFF;
                            chunkBuffer[outPos++] = (byte) prevByte;
                        } while (--matchLength > 0 && outPos < decompressedSize);
                    }
                }
                probs  = null;
                dataC  = null;
                System.gc();
                // Advances the position by the payload size so later offset comparisons in
                // seekEntry match the stream.
                archivePosition += size;
                rawData = chunkBuffer;
                chunkBuffer = null;
            } catch (Exception e) {
            }
        } else {
            // Uncompressed payloads are read straight from the stream; readFully counts the bytes.
            rawData = new byte[size];
            readFully(rawData, 0, rawData.length);
        }
        // Stays null when an exception interrupted the compressed path.
        return rawData;
    }

    private static void loadBlockOffsets() {
        // Entry count of the current block is the next block's first index minus this one's, or
        // the header total for the last block; blockOffsets {0,100}, total 180 and block 1 give 80
        // entries and 81 offsets.
        int count = (currentBlock == blockCount - 1)
            ? (int)(cameraShift - blockOffsets[currentBlock])
            : (int)(blockOffsets[currentBlock + 1] - blockOffsets[currentBlock]);
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            // Each offset is a little-endian 32-bit value.
            entryOffsets[i] = (readUnsignedByte() & 0xFF)
                | ((readUnsignedByte() & 0xFF) << 8)
                | ((readUnsignedByte() & 0xFF) << 16)
                | ((readUnsignedByte() & 0xFF) << 24);
        }
    }

    static final void openArchive(String name) {
        archiveMode = 1;
        // A different or null name reloads everything; the same name keeps the open stream and
        // tables.
        if (archiveName == null || name == null || name.compareTo(archiveName) != 0) {
            closeArchive();
            archiveName  = name;
            archiveBytes = null;
            archiveOffset = 0;
            resourceStream = openStream(archiveName);
            // Header layout is total entry count, block count, then the first entry index of each
            // block, all little-endian shorts.
            cameraShift  = (short) readUnsignedShort();
            blockCount   = (short) readUnsignedShort();
            blockOffsets = new short[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blockOffsets[i] = (short) readUnsignedShort();
            }
            currentBlock = 0;
            loadBlockOffsets();
        }
    }

    private static InputStream openStream(String name) {
        InputStream is = null;
        if (archiveMode == 3) {
            is = new ByteArrayInputStream(archiveBytes, archiveOffset, archiveBytes.length - archiveOffset);
        } else if (archiveMode == 1) {
            is = "".getClass().getResourceAsStream(name);
        }
        // Modes other than 1 and 3 yield null.
        return is;
    }

    static final void closeArchive() {
        closeStream();
        // In mode 3 the backing array is released as well.
        if (archiveMode == 3) archiveBytes = null;
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try { resourceStream.close(); } catch (Exception e) {}
            resourceStream = null;
        }
        // A reopened stream starts at the file start, so the position restarts at 0.
        archivePosition = 0;
    }

    private static int seekEntry(int entryIndex) {
        int block = blockCount - 1;
        while (block >= 0 && blockOffsets[block] > entryIndex) block--;
        if (currentBlock != block) {
            currentBlock = block;
            closeArchive();
            // Block 0's file begins with the header, so archiveName is cleared to force
            // openArchive to reread it; other block files start directly with their offset table.
            if (currentBlock == 0) {
                String saved = archiveName;
                archiveName = null;
                openArchive(saved);
            } else {
                resourceStream = openStream(archiveName + "." + currentBlock);
                loadBlockOffsets();
            }
        } else if (resourceStream == null) {
            if (currentBlock == 0) {
                String saved = archiveName;
                archiveName = null;
                openArchive(saved);
            } else {
                resourceStream = openStream(archiveName + "." + currentBlock);
            }
        }
        int local  = entryIndex - blockOffsets[currentBlock];
        int offset = entryOffsets[local];
        int size   = entryOffsets[local + 1] - entryOffsets[local];
        // Offsets are absolute, so a forward move skips the difference and a backward move reopens
        // and skips the full offset. From position 500 to offset 300 the stream reopens and skips
        // 300; from 200 it skips 100.
        if (archivePosition != offset) {
            if (archivePosition > offset) {
                closeStream();
                if (currentBlock == 0) {
                    resourceStream = openStream(archiveName);
                } else {
                    resourceStream = openStream(archiveName + "." + currentBlock);
                }
            } else {
                offset -= archivePosition;
            }
            skipEntryBytes(offset);
        }
        // A non-empty entry starts with a flag byte that size then excludes; an empty entry leaves
        // compressed false and returns 0.
        compressed = false;
        if (size > 0) {
            setEntryFlags(readUnsignedByte() & 0xFF);
            size--;
        }
        return size;
    }

    private static void setEntryFlags(int flags) {
        entryLength = flags;
        // Example: flag 130 gives entryLength 3 and compressed; 126 stays 126 uncompressed.
        if (entryLength >= 127) {
            entryLength -= 127;
            compressed = true;
        }
    }

    static final byte[] getEntry(int entryIndex) {
        return readEntry(entryIndex);
    }

    private static void skipEntryBytes(int count) {
        if (count == 0) return;
        // Byte-array streams use skip, which may skip less than asked, so it loops; the position
        // is counted here because skip bypasses readFully.
        if (archiveMode == 3) {
            archivePosition += count;
            try {
                while (count > 0) {
                    count -= (int) resourceStream.skip(count);
                }
            } catch (Exception e) {}
        } else {
            // Other streams are read through a reused 256-byte scratch buffer, and readFully
            // counts the position.
            if (dataB == null) dataB = new byte[256];
            while (count > 256) {
                readFully(dataB, 0, 256);
                count -= 256;
            }
            if (count > 0) readFully(dataB, 0, count);
        }
    }

    // -------------------------------------------------------------------------
    // Stream primitives
    // -------------------------------------------------------------------------

    private static int readUnsignedByte() {
        int b = 0;
        // read returns -1 at stream end, and the callers' & 0xFF turns that into 255; the position
        // is counted either way.
        try { b = resourceStream.read(); } catch (Exception e) {}
        archivePosition++;
        return b;
    }

    private static int readUnsignedShort() {
        // Little-endian: the first byte is the low one.
        return (readUnsignedByte() & 0xFF)
            | ((readUnsignedByte() & 0xFF) << 8);
    }

    private static int readFully(byte[] buf, int offset, int size) {
        int pos = 0;
        int remaining = size;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {}
        // Always reports and counts the full requested size.
        archivePosition += size;
        return size;
    }

    // -------------------------------------------------------------------------
    // Object / string reading
    // -------------------------------------------------------------------------

    private static Object getEntryObject(int entryIndex) {
        seekEntry(entryIndex);
        bytesRead = 0;
        Object obj;
        // Compressed entries are unpacked by readEntry, which seeks again itself, and are parsed
        // from memory; otherwise the parse runs on the live stream and bytesRead is added
        // afterwards.
        if (compressed) {
            obj = readObject(new ByteArrayInputStream(readEntry(entryIndex)));
        } else {
            obj = readObject(resourceStream);
            archivePosition += bytesRead;
        }
        return obj;
    }

    private static void loadStringTable(String archiveName) {
        // Loaded once, through a temporary stream that is then swapped back. The layout is a count
        // byte, then a length byte and bytes for each string, so each count is at most 255.
        if (stringTable == null) {
            InputStream saved = resourceStream;
            resourceStream = openStream(archiveName);
            stringTable = new byte[readUnsignedByte()][];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new byte[readUnsignedByte()];
                readFully(stringTable[i], 0, stringTable[i].length);
            }
            try { resourceStream.close(); } catch (Exception e) {}
            resourceStream = saved;
        }
    }

    static String getString(int index) {
        // Requires loadStringTable to have run; an index past the end or bytes that fail UTF-8
        // decoding give "".
        if (index >= stringTable.length) return "";
        try {
            return new String(stringTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // -------------------------------------------------------------------------
    // LZMA range decoder
    // -------------------------------------------------------------------------

    private static int decodeBit(int prob) {
        int value = probs[prob];
        // Probabilities are out of 2048. With value 1024 and range 2^32 - 1, combo = 2097151 *
        // 1024 = 2147482624, and a code below that decodes 0.
        long combo = (rangeRange >> 11) * value;
        if (rangeCode < combo) {
            rangeRange = combo;
            // A 0 moves the probability 1/32 of the way toward 2048, so 1024 becomes 1056; a 1
            // moves it toward 0.
            probs[prob] = (short)(value + ((2048 - value) >> 5));
            // Renormalises when the range falls below 2^24 by shifting in the next input byte.
            if (rangeRange < 16777216L) {
                rangeCode = (rangeCode << 8) | (dataC[inputPos++] & 0xFF);
                rangeRange <<= 8;
            }
            return 0;
        } else {
            rangeRange -= combo;
            rangeCode   -= combo;
            probs[prob] = (short)(value - (value >> 5));
            if (rangeRange < 16777216L) {
                rangeCode = (rangeCode << 8) | (dataC[inputPos++] & 0xFF);
                rangeRange <<= 8;
            }
            return 1;
        }
    }

    private static int decodeDirectBits(int prob, int bits) {
        // A forward bit tree: result starts at 1 and ends between 1<<bits and 2<<bits, so with 3
        // bits the return is 0 to 7.
        int result = 1;
        for (int i = bits; i > 0; i--) {
            result = (result << 1) + decodeBit(prob + result);
        }
        return result - (1 << bits);
    }

    private static int decodeDistance(int base, int posState) {
        // Choice bit at base; a 0 selects an 8-slot low tree per posState (values 0 to 7).
        if (decodeBit(base) == 0) {
            return decodeDirectBits(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            // Second choice at base + 1 selects the per-posState mid tree at +130 (8 to 15);
            // otherwise the shared 8-bit tree at +258 gives 16 to 271.
            return 8 + decodeDirectBits(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeDirectBits(base + 258, 8);
    }

    /**
     * A reverse tree: the first decoded bit is the least significant. With 2 bits, decoding 1 then
     * 0 walks ctx 1, 3, 6 and returns 1.
     */
    private static int decodeBitTree(int prob, int bits) {
        int ctx = 1, bit = 0;
        for (int i = 0; i < bits; i++) {
            int v = decodeBit(prob + ctx);
            ctx = (ctx << 1) + v;
            bit |= v << i;
        }
        return bit;
    }

    // -------------------------------------------------------------------------
    // Drawing helpers
    // -------------------------------------------------------------------------

    static final int getScreenWidth()  { return screenWidth; }
    static final int getScreenHeight() { return screenHeight; }

    static final void setColor(int color) { g.setColor(color); }

    private static void setRgbColor(Graphics g, int r, int gr, int b) {
        // Packs components as 0xRRGGBB; 255, 128, 0 gives 0xFF8000.
        g.setColor((r << 16) | (gr << 8) | b);
    }

    /**
     * These default-clip getters read the Sprite clip while a render target is set and the
     * Graphics clip otherwise.
     */
    private static int getDefaultClipX()      { return clipLeft(g, true); }
    private static int getDefaultClipY()      { return clipTop(g, true); }
    private static int getDefaultClipWidth()  { return clipWidth(g, true); }
    private static int getDefaultClipHeight() { return clipHeight(g, true); }

    static final void setClipRect(int x, int y, int w, int h) {
        intersectClip(g, x, y, w, h, true);
    }

    static final void setClip(int x, int y, int w, int h) {
        setClipOn(g, x, y, w, h);
    }

    static final int clipLeft(Graphics g) { return clipLeft(g, true); }

    private static int clipLeft(Graphics g, boolean primary) {
        if (Sprite.renderTarget != null) return Sprite.clipX;
        return g.getClipX();
    }

    static final int clipTop(Graphics g) { return clipTop(g, true); }

    private static int clipTop(Graphics g, boolean primary) {
        if (Sprite.renderTarget != null) return Sprite.clipY;
        return g.getClipY();
    }

    static final int clipWidth(Graphics g) { return clipWidth(g, true); }

    private static int clipWidth(Graphics g, boolean primary) {
        if (Sprite.renderTarget != null) return Sprite.clipWidth;
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g) { return clipHeight(g, true); }

    private static int clipHeight(Graphics g, boolean primary) {
        if (Sprite.renderTarget != null) return Sprite.clipHeight;
        return g.getClipHeight();
    }

    static final void intersectClip(Graphics g, int x, int y, int w, int h) {
        intersectClip(g, x, y, w, h, true);
    }

    /**
     * Converts width and height to right and bottom edges, intersects, then converts back. Clip
     * (0,0,240,320) with (10,20,100,50) gives x 10, y 20, right 110, bottom 70, so width 100 and
     * height 50.
     */
    private static void intersectClip(Graphics g, int x, int y, int w, int h, boolean primary) {
        if (Sprite.renderTarget != null) {
            Sprite.clipWidth  += Sprite.clipX;
            Sprite.clipHeight += Sprite.clipY;
            int x2 = w + x;
            int y2 = h + y;
            Sprite.clipX      = Sprite.clipX      > x  ? Sprite.clipX      : x;
            Sprite.clipY      = Sprite.clipY      > y  ? Sprite.clipY      : y;
            Sprite.clipWidth  = Sprite.clipWidth  < x2 ? Sprite.clipWidth  : x2;
            Sprite.clipHeight = Sprite.clipHeight < y2 ? Sprite.clipHeight : y2;
            Sprite.clipWidth  -= Sprite.clipX;
            Sprite.clipHeight -= Sprite.clipY;
        } else {
            g.clipRect(x, y, w, h);
        }
    }

    static final void setClipOn(Graphics g, int x, int y, int w, int h) {

        if (Sprite.renderTarget != null) {
            // Replaces the Sprite clip outright rather than intersecting it.
            Sprite.clipX = x; Sprite.clipY = y; Sprite.clipWidth = w; Sprite.clipHeight = h;
        } else {
            g.setClip(x, y, w, h);
        }
    }

    static final boolean hasGraphics(Graphics g) {

        // Drawing is possible when either a sprite buffer or a Graphics is available.
        if (Sprite.renderTarget != null) return true;
        if (g == null) return false;
        return true;
    }

    static final void drawLine(int x, int y, int x2, int y2) {
        drawLineOn(g, x, y, x2, y2);
    }

    static final void drawLineOn(Graphics g, int x, int y, int x2, int y2) {

        if (Sprite.renderTarget != null) {
            // The buffer path takes the current Graphics colour with its alpha forced to opaque.
            Sprite.drawLine(Sprite.renderTarget, Sprite.bufferStride, Sprite.offsetX, Sprite.offsetY,
                x, y, x2, y2, g.getColor() | 0xFF000000);
        } else {
            g.drawLine(x, y, x2, y2);
        }
    }

    static final void fillRect(int x, int y, int w, int h) {
        fillRectOn(g, x, y, w, h);
    }

    static final void fillRectOn(Graphics g, int x, int y, int w, int h) {

        if (Sprite.renderTarget != null) {
            Sprite.fillRect(Sprite.renderTarget, Sprite.bufferStride, Sprite.offsetX, Sprite.offsetY,
                x, y, w, h, g.getColor() | 0xFF000000);
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    static final void drawRectOn(Graphics g, int x, int y, int w, int h) {

        if (Sprite.renderTarget != null) {
            Sprite.drawRect(Sprite.renderTarget, Sprite.bufferStride, Sprite.offsetX, Sprite.offsetY,
                x, y, w, h, g.getColor() | 0xFF000000);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    static final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        fillArcOn(g, x, y, w, h, startAngle, arcAngle);
    }

    static final void fillArcOn(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
        // Arcs always draw on g, even while a sprite render target is set.
        g.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawArcOn(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
        g.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    /**
     * Draws an image at (x, y); when rendering into a Sprite buffer, the image is
     * copied there in horizontal strips. The anchor is always Graphics.TOP | Graphics.LEFT.
     */
    static final void drawImageTiled(Graphics g, Image img, int x, int y, int requestedAnchor) {
        int anchor = 20;

        if (Sprite.renderTarget != null) {
            int tileW = img.getWidth();
            int tileH = img.getHeight();
            if ((anchor & 8) == 8) {
                x -= tileW;
            } else if ((anchor & 1) == 1) {
                x -= tileW >> 1;
            }
            if ((anchor & 32) == 32) {
                y -= tileH;
            } else if ((anchor & 2) == 2) {
                y -= tileH >> 1;
            }
            // Uses a Sprite pixel array as scratch; each strip is as many full image rows as it
            // holds.
            int[] rgb  = Sprite.getPixels((int[]) null);
            int rows   = rgb.length / tileW;
            int done   = 0;
            // An image of 100 by 100 with a 4096-int array draws strips of 40, 40 and 20, then a
            // zero-row pass ends the loop; an array shorter than one row gives 0 rows and draws
            // nothing.
            while (rows != 0) {
                rows = rows < tileH - done ? rows : tileH - done;
                getImageRgb(img, rgb, 0, tileW, 0, done, tileW, rows);
                drawPixels(g, rgb, 0, tileW, x, y + done, tileW, rows, false);
                done += rows;
            }
            return;
        }
        // Exceptions from drawImage are swallowed.
        try { g.drawImage(img, x, y, anchor); } catch (Exception e) {}
    }

    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    static final void buildLayer(Graphics g, int cam_x, int cam_y, int x, int plyr_y, int spd_x, int spd_y) {
        // The outline edges go through drawLineOn and so follow the render target, but the fill
        // always goes to g.
        drawLineOn(g, cam_x, cam_y, x, plyr_y);
        drawLineOn(g, cam_x, cam_y, spd_x, spd_y);
        drawLineOn(g, spd_x, spd_y, x, plyr_y);
        g.fillTriangle(cam_x, cam_y, x, plyr_y, spd_x, spd_y);
    }

    static final Image createImage(int[] ARGB, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(ARGB, width, height, processAlpha);
    }

    static final void drawPixels(Graphics g, int[] ARGB, int off, int scanLength,
                                  int x, int y, int w, int h, boolean processAlpha) {
        // Forwards to the eleven-argument overload with true and 0 as the extra arguments.
        drawPixels(g, ARGB, off, scanLength, x, y, w, h, processAlpha, true, 0);
    }

}
