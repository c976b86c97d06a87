/*
 * Static helpers for the game canvas: bitmask key-state queries, fixed-point trigonometry and
 * segment intersection, a reader for a multi-part resource archive whose entries may be
 * LZMA-compressed, a UTF-8 string pool, and drawing calls that go either to a Graphics or to
 * Sprite2's software buffer. All state is held in static fields, so every caller shares one key
 * state, one open archive stream and one decoder. setResourceName must run before loadBytes or
 * loadObject, loadStringPool before getString, and random must be set before randomRange. An entry
 * is read by seekToBlock locating it, then either reading it raw or passing it through the range
 * decoder built from decodeBit and its tree helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable, GameConstants, ResourceConstants {
    public static GameApp app;
    private static int[][] tableData;
    public static boolean dirty2;
    public static boolean paused;
    private static boolean flashing;
    private static int[] enemyTypes;
    private static int[] itemTypes;
    private static byte[] bitPlaneB;
    private static byte[] bitPlaneC;
    private static short[][] itemData;
    private static SpriteSheet[] sprites2;
    private static SpriteSheet archive;
    private static short[][] altTiles;
    private static SpriteSheet currentMenu;
    private static byte checksum;
    private static long comboTimeMillis;
    private static boolean flagY;
    private static boolean dirty;
    private static boolean autoAim;
    private static String currentResource;
    public static Sprite2[] layers;
    private static String labelText;
    private static short[] lineWidths;
    private static short[] textWidths;
    public static String bannerText;
    private static String[] assetNames;
    private static int[][] mapFlagsB;
    /**
     * Key state is kept as bitmasks with one bit per key index; the queries below test bit 1 <<
     * key.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int latchedKeys;
    private static int releasedKeys;
    private static int queuedKeys;
    private static int previousKeys;
    /**
     * Number of key bits that highestHeldKey and highestPressedKey scan, from bit 24 down to 0;
     * bits above that are never reported.
     */
    private static int bitCount = 25;
    static Random random;
    static int intersectX;
    static int intersectY;
    /**
     * Holds cosine values for angles 0 to ANGLE_90 only; cos mirrors the other three quadrants
     * onto this range.
     */
    private static int[] cosTable;
    static final int ANGLE_90;
    static final int ANGLE_180;
    static final int ANGLE_270;
    static final int ANGLE_360;
    private static final int SCALE_FACTOR;
    private static String resourceName;
    private static InputStream resourceStream;
    /**
     * Selects what openStream opens: 1 opens a class resource by name, 3 wraps resourceData from
     * resourceDataOffset, and any other value gives no stream. setResourceName always sets 1.
     */
    private static int streamSource;
    private static byte[] resourceData;
    private static int resourceDataOffset;
    /**
     * Bytes consumed from the current part's stream since it was opened; seekToBlock compares it
     * with an entry offset to choose between skipping forward and reopening, so every read path
     * must keep it in step.
     */
    private static int streamPosition;
    private static short entryCount;
    /**
     * Holds count + 1 offsets into the current part file, so local entry i spans offsets[i] up to
     * offsets[i + 1].
     */
    private static int[] entryOffsets;
    private static short partCount;
    /**
     * First global entry number held by each part, ascending; part 0 is the base file and part n
     * is the base name plus "." and n.
     */
    private static short[] partFirstEntry;
    private static int currentPart;
    /**
     * Type byte of the last entry seeked, with 127 removed when it marks a compressed entry.
     */
    static int entryHeader;
    private static boolean entryCompressed;
    private static byte[] skipBuffer;
    private static byte[][] stringPool;
    /**
     * Range decoder state shared between loadEntry and the decodeBit family; it is set up for each
     * compressed entry, and the input and probability arrays are released afterwards.
     */
    private static byte[] rangeInput;
    private static int rangeInputLength;
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] decodeOutput;
    private static int rangeInputPos;
    private static short[] probabilities;
    private static int objectBytesRead;

    /**
     * Clears every key mask at once, but only while key bit 19 is latched; otherwise nothing
     * changes. The argument is not read.
     */
    public static void resetKeys(int unused) {
        if ((latchedKeys & 1 << 19) != 0) {
            heldKeys = 0;
            pressedKeys = 0;
            latchedKeys = 0;
            releasedKeys = 0;
            queuedKeys = 0;
            previousKeys = 0;
        }
    }

    public static boolean isKeyLatched(int key) {
        if ((latchedKeys & 1 << key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the highest held key index or -1 when none is held; for example, heldKeys 0b1010
     * gives 3.
     */
    public static int highestHeldKey() {
        if (heldKeys == 0) {
            return -1;
        }
        int bit = bitCount;
        while (--bit >= 0) {
            if ((heldKeys & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    private static int highestPressedKey() {
        if (pressedKeys == 0) {
            return -1;
        }
        int bit = bitCount;
        while (--bit >= 0) {
            if ((pressedKeys & 1 << bit) != 0) {
                return bit;
            }
        }
        return -1;
    }

    public static boolean isKeyHeld(int key) {
        if ((heldKeys & 1 << key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        if ((pressedKeys & 1 << key) != 0) {
            return true;
        }
        return false;
    }

    static void log(String message) {
    }

    /**
     * Folds a random int into the span, so (3, 7) yields 3 to 6, never 7; equal bounds return that
     * bound.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
        return max;
    }

    // Cosine from a quarter-wave table.
    static int cos(int angle) {
        // Cosine is even, so a negative angle is folded to its positive mirror.
        if (angle < 0) {
            angle = -angle;
        }
        int index;
        // Masking wraps the angle into one turn, which needs ANGLE_360 to be a power of two; the
        // first quadrant, including ANGLE_90 itself, reads the table directly.
        if ((index = angle & ANGLE_360 - 1) <= ANGLE_90) {
            return cosTable[index];
        }
        // Second quadrant: cos(180 - a) = -cos(a).
        if (index < ANGLE_180) {
            int mirrored = ANGLE_180 - index;
            return -cosTable[mirrored];
        }
        // Third quadrant, starting at exactly ANGLE_180, which gives -cosTable[0]: cos(180 + a) =
        // -cos(a).
        if (index <= ANGLE_270) {
            int mirrored = index - ANGLE_180;
            return -cosTable[mirrored];
        }
        // Fourth quadrant: cos(360 - a) = cos(a).
        int mirrored = ANGLE_360 - index;
        return cosTable[mirrored];
    }

    // Tangent in 8-bit fixed point; Integer.MAX_VALUE where the cosine is zero.
    static int tan(int angle) {
        int cosine;
        if ((cosine = cos(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        int sine;
        // Sine comes from cos(ANGLE_90 - angle), so at 45 degrees, where sine equals cosine, the
        // result is 256.
        return ((sine = cos(ANGLE_90 - angle)) << 8) / cosine;
    }

    // Returns 1 and stores the point in intersectX/intersectY when the segments cross,
    // -1 when they are parallel and overlapping, 0 otherwise.
    static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // The second segment's direction is taken reversed (x3 - x4), so both parametric
        // numerators below share a single denominator.
        long dx1 = x2 - x1;
        long dx2 = x3 - x4;
        int minX;
        int maxX;
        // Cheap rejection first: if the two segments' x ranges do not overlap, they cannot cross.
        if (dx1 < 0L) {
            minX = x2;
            maxX = x1;
        } else {
            maxX = x2;
            minX = x1;
        }
        if (dx2 > 0L) {
            if (maxX < x4 || x3 < minX) {
                return 0;
            }
        } else if (maxX < x3 || x4 < minX) {
            return 0;
        }
        // The same range-overlap rejection on the y axis.
        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int minY;
        int maxY;
        if (dy1 < 0L) {
            minY = y2;
            maxY = y1;
        } else {
            maxY = y2;
            minY = y1;
        }
        if (dy2 > 0L) {
            if (maxY < y4 || y3 < minY) {
                return 0;
            }
        } else if (maxY < y3 || y4 < minY) {
            return 0;
        }
        // numeratorA / denominator is the position along the first segment and numeratorB /
        // denominator the position along the second; each must lie in 0 to 1. Comparing against
        // the signed denominator tests this without dividing.
        long offsetX = x1 - x3;
        long offsetY = y1 - y3;
        long numeratorA = dy2 * offsetX - dx2 * offsetY;
        long denominator;
        if ((denominator = dy1 * dx2 - dx1 * dy2) > 0L) {
            if (numeratorA < 0L || numeratorA > denominator) {
                return 0;
            }
        } else if (numeratorA > 0L || numeratorA < denominator) {
            return 0;
        }
        long numeratorB = dx1 * offsetY - dy1 * offsetX;
        if (denominator > 0L) {
            if (numeratorB < 0L || numeratorB > denominator) {
                return 0;
            }
        } else if (numeratorB > 0L || numeratorB < denominator) {
            return 0;
        }
        // A zero denominator gets past the tests above only when both numerators are zero, meaning
        // the segments are collinear and overlap, so there is no single crossing point.
        if (denominator == 0L) {
            return -1;
        }
        // Rounds to nearest by adding half the denominator with the quotient's sign. Example:
        // (0,0)-(10,10) against (0,10)-(10,0) gives numeratorA -100 and denominator -200, so
        // productX is -1000, (-1000 - 100) / -200 = 5 and intersectX = 5; y likewise gives 5.
        long productX = numeratorA * dx1;
        intersectX = (int) (x1 + (productX + ((productX ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
        long productY = numeratorA * dy1;
        long rounding = (productY ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1;
        intersectY = (int) (y1 + (productY + rounding) / denominator);
        return 1;
    }

    /**
     * Multiplies by SCALE_FACTOR as an 8.8 fixed-point ratio and rounds to nearest in a long to
     * avoid overflow; a factor of 384 would map 10 to (3840 + 128) >> 8 = 15.
     */
    static final int scale(int value) {
        return (int) ((long) value * SCALE_FACTOR + 128 >> 8);
    }

    // Reads an entry, decoding it with the LZMA-style range decoder when it is compressed.
    private static byte[] loadEntry(int entry) {
        // Leaves the stream at the entry's payload, past its header byte, and sets
        // entryCompressed.
        int size = seekToBlock(entry);
        byte[] data = null;
        if (entryCompressed) {
            // Any exception leaves data null, so the caller receives null.
            try {
                // One byte beyond the payload is allocated and set to 0xFF below, giving the
                // decoder a byte of slack at the end of the input.
                byte[] input = new byte[size + 1];
                readStream(resourceStream, input, 0, size);
                int outputSize = 0;
                // Header layout: byte 0 holds the properties and bytes 5 to 8 the low 32 bits of
                // the unpacked size, little-endian; bytes 1 to 4 and 9 to 12 are not read, and
                // coded data starts at byte 13.
                for (int i = 0; i < 4; i++) {
                    outputSize += (input[i + 5] & 0xff) << (i << 3);
                }
                int properties = input[0] & 0xff;
                // The properties byte encodes (pb * 5 + lp) * 9 + lc; for example, 93 gives pb 2,
                // lp 0, lc 3 and a table of 1846 + (768 << 3) = 7990 probabilities.
                int posBits = properties / 45;
                int remainder = properties % 45;
                int literalPosBits = remainder / 9;
                int literalContextBits = remainder % 9;
                // The first 1846 probabilities serve the match, repeat, distance and length
                // models; each literal context adds 768 more.
                int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
                decodeOutput = new byte[outputSize];
                probabilities = new short[probabilityCount];
                int bufferSize = probabilityCount << 1;
                int requiredCount = 1846 + (768 << literalContextBits + literalPosBits);
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                // rep0 to rep3 hold the four most recent match distances; starting at 1 means a
                // repeat before any match copies the previous byte.
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << posBits) - 1;
                int literalPosMask = (1 << literalPosBits) - 1;
                if (bufferSize >= requiredCount << 1) {
                    for (int i = 0; i < requiredCount; i++) {
                        // 1024 is half of the 11-bit probability scale, so every bit starts out
                        // equally likely to be 0 or 1.
                        probabilities[i] = 1024;
                    }
                    int inputLength = input.length;
                    rangeInput = input;
                    rangeInputLength = inputLength;
                    rangeInputPos = 13;
                    rangeCode = 0L;
                    // The range starts at 2^32 - 1 and the code is primed with the first five
                    // coded bytes.
                    rangeSize = 4294967295L;
                    input[rangeInputLength - 1] = -1;
                    for (int i = 0; i < 5; i++) {
                        rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                    }
                    while (outPos < outputSize) {
                        int posState = outPos & posMask;
                        // The is-match bit, selected by state and position: 0 means a literal byte
                        // follows.
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // A literal's context mixes the low lp bits of the position with the
                            // top lc bits of the previous byte, and each context owns 768
                            // probabilities.
                            int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
                            // After a literal, states below 4 reset to 0, 4 to 9 drop by 3 and 10
                            // or 11 drop by 6, leaving the state in 0 to 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the literal is decoded using the byte at
                            // distance rep0 as a guide, through the matched half of the context
                            // until a decoded bit differs from the guide's bit; from there it
                            // finishes on the plain tree.
                            if (afterMatch != 0) {
                                byte matchByte = decodeOutput[outPos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {}
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xff;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                // Eight bits walk a binary tree from symbol 1 until it reaches 256
                                // to 511; the low eight bits are the byte.
                                while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {}
                                prevByte = symbol & 0xff;
                            }
                            decodeOutput[outPos++] = (byte) prevByte;
                            continue;
                        }
                        // Marks a match or repeat, so the next literal takes the match-byte path
                        // above.
                        afterMatch = 1;
                        int matchLength;
                        // A set bit means the copy reuses a remembered distance instead of
                        // decoding a new one.
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                // Short repeat: exactly one byte is copied from distance rep0 and
                                // no length is decoded.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = decodeOutput[outPos - rep0] & 0xff;
                                    decodeOutput[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                // Moves the chosen remembered distance to rep0 and shifts the more
                                // recent ones down, keeping the list most-recent first.
                                int distance;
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
                            // Repeat lengths use their own length model at 1332, separate from
                            // new-match lengths at 818.
                            matchLength = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // New match: the older distances shift down and rep0 is replaced by
                            // the decoded distance.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLength = decodeLength(818, posState);
                            int posSlot;
                            // The distance slot comes from a 6-bit tree chosen by length, with
                            // lengths above 3 sharing one tree. Slots 0 to 3 are the distance
                            // itself; higher slots give a base plus extra bits, so slot 5 has base
                            // 6 and one extra bit, making rep0 6 or 7.
                            if ((posSlot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                                int directBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << directBits;
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                                } else {
                                    // Large slots read their middle bits at a fixed one-half
                                    // probability by halving the range, then take the lowest four
                                    // bits from the align tree at 802.
                                    int count = directBits - 4;
                                    long range = rangeSize;
                                    long code = rangeCode;
                                    int bits = 0;
                                    for (int i = count; i > 0; i--) {
                                        range >>= 1;
                                        bits <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            bits |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
                                        }
                                    }
                                    rangeSize = range;
                                    rangeCode = code;
                                    int high;
                                    rep0 = (high = base + (bits << 4)) + decodeReverseBitTree(802, 4);
                                }
                            } else {
                                rep0 = posSlot;
                            }
                            // The decoded distance is one less than the real one, so it is
                            // incremented before copying.
                            rep0++;
                        }
                        // A decoded length of 0 to 271 becomes a copy of 2 to 273 bytes; the loop
                        // stops early at outputSize.
                        matchLength += 2;
                        do {
                            prevByte = decodeOutput[outPos - rep0] & 0xff;
                            decodeOutput[outPos++] = (byte) prevByte;
                        } while (--matchLength > 0 && outPos < outputSize);
                    }
                }
                // Drops the decoder buffers so they are not kept alive between entries.
                probabilities = null;
                rangeInput = null;
                streamPosition += size;
                data = decodeOutput;
                decodeOutput = null;
            } catch (Exception e) {
            }
        } else {
            // An uncompressed payload is read as it is.
            readFully(data = new byte[size], 0, data.length);
        }
        return data;
    }

    /**
     * Reads the current part's offset table; the last part's entries run up to entryCount.
     */
    private static void readEntryOffsets() {
        int count;
        if (currentPart == partCount - 1) {
            count = entryCount - partFirstEntry[currentPart];
        } else {
            count = partFirstEntry[currentPart + 1] - partFirstEntry[currentPart];
        }
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            // Each offset is a 32-bit little-endian value.
            entryOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    private static InputStream openResource(String name) {
        // Looks up the resource through String's class, so a name without a leading '/' resolves
        // relative to the java.lang package.
        return "".getClass().getResourceAsStream(name);
    }

    /**
     * Opens an archive and reads its header only when the name differs from the open one; the same
     * name keeps the current stream. The header holds the entry count, the part count and each
     * part's first entry as 16-bit little-endian values, followed by part 0's offsets.
     */
    static final void setResourceName(String name) {
        streamSource = 1;
        if (resourceName == null || name == null || name.compareTo(resourceName) != 0) {
            resetStream();
            resourceName = name;
            resourceData = null;
            resourceDataOffset = 0;
            resourceStream = openStream(resourceName);
            entryCount = (short) readShort();
            partFirstEntry = new short[partCount = (short) readShort()];
            for (int i = 0; i < partCount; i++) {
                partFirstEntry[i] = (short) readShort();
            }
            currentPart = 0;
            readEntryOffsets();
        }
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (streamSource == 3) {
            stream = new ByteArrayInputStream(resourceData, resourceDataOffset, resourceData.length - resourceDataOffset);
        } else if (streamSource != 2 && streamSource == 1) {
            stream = openResource(name);
        }
        return stream;
    }

    /**
     * Closes the stream, and for the in-memory source also drops its buffer.
     */
    private static void resetStream() {
        closeStream();
        if (streamSource == 3) {
            resourceData = null;
        }
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        // The next stream starts at its first byte, so the position count restarts at zero.
        streamPosition = 0;
    }

    // Positions the stream at the given entry and returns its size without the header byte.
    private static int seekToBlock(int entry) {
        // Picks the last part whose first entry is not above entry, so entry must be at least
        // partFirstEntry[0]. Example: first entries {0, 40, 90} and entry 57 give part 1 and local
        // index 17.
        int part;
        for (part = partCount - 1; part >= 0 && partFirstEntry[part] > entry; part--) {}
        // Changing part reopens: part 0 goes through setResourceName, where clearing resourceName
        // forces it to re-read the header and offsets, and part n opens the name plus "." and n
        // and reads that part's own table.
        if (currentPart != part) {
            currentPart = part;
            resetStream();
            if (currentPart == 0) {
                String name = resourceName;
                resourceName = null;
                setResourceName(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
                readEntryOffsets();
            }
        } else if (resourceStream == null) {
            if (currentPart == 0) {
                String name = resourceName;
                resourceName = null;
                setResourceName(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
            }
        }
        int index = entry - partFirstEntry[currentPart];
        int offset = entryOffsets[index];
        int size = entryOffsets[index + 1] - entryOffsets[index];
        int skip = offset;
        // Streams only move forward, so reaching an earlier offset means reopening at byte 0 and
        // skipping the full offset.
        if (streamPosition != skip) {
            if (streamPosition > skip) {
                closeStream();
                if (currentPart == 0) {
                    resourceStream = openStream(resourceName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(currentPart).toString());
                }
            } else {
                skip -= streamPosition;
            }
            skipBytes(skip);
        }
        entryCompressed = false;
        if (size > 0) {
            // The first payload byte is a type header where 127 and above marks compression, and
            // the returned size excludes it. A zero-size entry has no header, counts as
            // uncompressed and leaves entryHeader unchanged.
            int header = readByte() & 0xff;
            entryHeader = header;
            if (header >= 127) {
                entryHeader -= 127;
                entryCompressed = true;
            }
            size--;
        }
        return size;
    }

    static final byte[] loadBytes(int entry) {
        return loadEntry(entry);
    }

    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // In-memory stream: the position is advanced up front and skip is called until the count
        // is used up; an exception ends skipping silently.
        if (streamSource == 3) {
            streamPosition += count;
            try {
                for (; count > 0; count = (int) (count - resourceStream.skip(count))) {}
                return;
            } catch (Exception e) {
                return;
            }
        }
        // Other streams are read and discarded through a reused 256-byte buffer, and readFully
        // keeps the position count.
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * Returns a byte 0 to 255, -1 at end of stream, or 0 if the read throws; the position advances
     * in every case.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        streamPosition++;
        return value;
    }

    private static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Loops until length bytes are read; the position advances by the full length, and length is
     * returned, even if a read throws.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        streamPosition += length;
        return length;
    }

    /**
     * The first seek only sets entryCompressed. A compressed entry is unpacked by loadEntry, which
     * seeks again; since the header byte was already consumed, that seek reopens the stream and
     * skips to the entry.
     */
    private static Object loadObject(int entry) {
        int index = entry;
        seekToBlock(entry);
        objectBytesRead = 0;
        Object result;
        if (entryCompressed) {
            byte[] data = loadEntry(index);
            ByteArrayInputStream stream;
            result = readObject(stream = new ByteArrayInputStream(data));
        } else {
            result = readObject(resourceStream);
            // The object was read straight from the archive stream, so the position advances by
            // the byte count gathered in objectBytesRead.
            streamPosition += objectBytesRead;
        }
        return result;
    }

    /**
     * Loads the pool only once; later calls keep the first pool whatever name they pass. It reads
     * a count byte, then a length byte and that many bytes per string, while the archive stream is
     * set aside and restored afterwards.
     */
    private static void loadStringPool(String name) {
        if (stringPool == null) {
            InputStream previous = resourceStream;
            resourceStream = openStream(name);
            int count;
            stringPool = new byte[count = readByte()][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                stringPool[i] = new byte[length];
                readFully(stringPool[i], 0, length);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = previous;
        }
    }

    /**
     * Decodes pool bytes as UTF-8; an index past the pool or a decoding failure gives "".
     */
    static String getString(int index) {
        if (index >= stringPool.length) {
            return "";
        }
        try {
            return new String(stringPool[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Probabilities are 11-bit chances of a 0 bit. Example: with a full range and probability
     * 1024, bound is 0x1FFFFF * 1024; decoding a 0 raises the probability by (2048 - 1024) >> 5 =
     * 32 to 1056.
     */
    private static int decodeBit(int index) {
        long bound = (rangeSize >> 11) * probabilities[index];
        if (rangeCode < bound) {
            rangeSize = bound;
            probabilities[index] += 2048 - probabilities[index] >> 5;
            // Renormalizes once the range drops below 2^24 by shifting in the next input byte.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= bound;
        rangeCode -= bound;
        probabilities[index] -= probabilities[index] >> 5;
        if (rangeSize < 16777216L) {
            rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
            rangeSize <<= 8;
        }
        return 1;
    }

    /**
     * Reads bits most significant first. The symbol starts at 1 so it doubles as the tree index,
     * and subtracting 1 << bits leaves the value: bits 1, 0, 1 give 13, then 5.
     */
    private static int decodeBitTree(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bits);
    }

    /**
     * Lengths come in three bands: 0 to 7 and 8 to 15 from 3-bit trees chosen per posState, and 16
     * to 271 from a single 8-bit tree.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * The first bit decoded is the least significant: bits 1, 0, 1, 1 give 1 + 4 + 8 = 13.
     */
    private static int decodeReverseBitTree(int base, int bits) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * While Sprite2.clipBuffer is set, drawing goes to a software buffer whose clip lives in
     * Sprite2's fields; otherwise the Graphics clip is used. The boolean argument is not read.
     */
    static final int getClipX(Graphics graphics, boolean unused) {
        if (Sprite2.clipBuffer != null) {
            return Sprite2.clipLeft;
        }
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics, boolean unused) {
        if (Sprite2.clipBuffer != null) {
            return Sprite2.clipTop;
        }
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics, boolean unused) {
        if (Sprite2.clipBuffer != null) {
            return Sprite2.clipWidth;
        }
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics, boolean unused) {
        if (Sprite2.clipBuffer != null) {
            return Sprite2.clipHeight;
        }
        return graphics.getClipHeight();
    }

    /**
     * Intersects through right and bottom edges. Example: clip (10, 10, 100, 50) with (0, 20, 60,
     * 100) keeps left 10, top 20, right 60, bottom 60, giving width 50 and height 40; disjoint
     * rectangles leave a zero or negative size.
     */
    static final void clipRect(Graphics graphics, int x, int y, int width, int height, boolean unused) {
        if (Sprite2.clipBuffer != null) {
            Sprite2.clipWidth += Sprite2.clipLeft;
            Sprite2.clipHeight += Sprite2.clipTop;
            int right = width + x;
            int bottom = height + y;
            Sprite2.clipLeft = Sprite2.clipLeft > x ? Sprite2.clipLeft : x;
            Sprite2.clipTop = Sprite2.clipTop > y ? Sprite2.clipTop : y;
            Sprite2.clipWidth = Sprite2.clipWidth < right ? Sprite2.clipWidth : right;
            Sprite2.clipHeight = Sprite2.clipHeight < bottom ? Sprite2.clipHeight : bottom;
            Sprite2.clipWidth -= Sprite2.clipLeft;
            Sprite2.clipHeight -= Sprite2.clipTop;
            return;
        }
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Replaces the software clip outright, with no intersection.
     */
    static final void setClip(Graphics graphics, int x, int y, int width, int height, boolean unused) {
        if (Sprite2.clipBuffer != null) {
            Sprite2.clipLeft = x;
            Sprite2.clipTop = y;
            Sprite2.clipWidth = width;
            Sprite2.clipHeight = height;
            return;
        }
        graphics.setClip(x, y, width, height);
    }

    /**
     * The colour comes from the Graphics with alpha forced opaque, because the software buffer
     * stores ARGB pixels.
     */
    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        if (Sprite2.clipBuffer != null) {
            Sprite2.drawLineRaw(Sprite2.clipBuffer, Sprite2.bufferX, Sprite2.bufferY, Sprite2.bufferWidth, x1, y1, x2, y2, 0xff000000 | graphics.getColor());
            return;
        }
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        if (Sprite2.clipBuffer != null) {
            Sprite2.fillRectRaw(Sprite2.clipBuffer, Sprite2.bufferX, Sprite2.bufferY, Sprite2.bufferWidth, x, y, width, height, 0xff000000 | graphics.getColor());
            return;
        }
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        if (Sprite2.clipBuffer != null) {
            Sprite2.drawRectRaw(Sprite2.clipBuffer, Sprite2.bufferX, Sprite2.bufferY, Sprite2.bufferWidth, x, y, width, height, 0xff000000 | graphics.getColor());
            return;
        }
        graphics.drawRect(x, y, width, height);
    }
}
