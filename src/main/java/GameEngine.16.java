/*
 * Applies per-pixel effects to ARGB int arrays and either draws the results onto a Graphics or
 * returns them, using static state shared across calls. featureMask chooses which effects are on,
 * and effectParams holds each effect's integer settings, read by effect id (9, 10, 12, 13, 14,
 * 16). filterPixelsAdvanced is the main path: it may first reorient pixels through
 * PixelBuffer.transform, then runs one effect in a fixed priority: scaling, rotation, alpha, tint,
 * edge fade, overlay. Each call rewrites hasAlpha, srcWidth, srcHeight, dstWidth and dstHeight to
 * describe its result. The effectParams rows that a filter indexes must exist before that filter
 * runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    public static int level;
    private static byte[] byteBuffer;
    private static short[][] attackMap;
    static int idleCountB;
    private static short[][] bonusTableB;
    public static boolean dirty2;
    public static int drawCount;
    private static boolean hasMessage;
    private static short[] angleTable;
    static boolean clipEnabled;
    private static Graphics clipGraphics = null;
    static boolean clipActive = false;
    private static String archiveName;
    private static short cameraShift;
    private static long rangeRange;
    private static long elapsedTime;
    private static String statusText2;
    static final boolean debugEnabled;
    // one bit per enabled pixel effect
    private static int featureMask;
    // parameters of each effect, indexed by effect id
    private static int[][] effectParams;
    /**
     * Set by filterPixelsAdvanced from its colorKey argument, then forced true by any filter that
     * can leave partially transparent pixels.
     */
    static boolean hasAlpha;
    /**
     * Source dimensions after any 90-degree axis swap made by filterPixelsAdvanced.
     */
    static int srcWidth;
    static int srcHeight;
    /**
     * Output dimensions after scaling (full scaled size, before clipping) or rotation (bounding
     * box).
     */
    static int dstWidth;
    static int dstHeight;
    /**
     * Mirrors only feature ids 0 to 4 (mask 0x1f) from featureMask; setFeature and clearFeature
     * keep the two in step.
     */
    private static int fastMask;

    /**
     * With factor < 0 the colour is kept and green and blue are pulled toward red by amount. With
     * factor >= 0, factor becomes the alpha byte and all three channels take the red value.
     */
    private static final int[] applyTint(int[] src, int[] dst, int count, int amount, int factor, boolean colorKey, boolean scaleAlpha) {
        int i;
        if (factor < 0) {
            if (amount <= 0) {
                i = count;
                while (i != 0) {
                    // Java evaluates the left-hand index --i before the right side, so src[i]
                    // reads the same decremented slot; indices run from count-1 down to 0.
                    dst[--i] = redToGray(src[i]);
                }
            } else if (amount < 255) {
                // Partial blend: each of green and blue moves from red toward its own value by
                // amount/256. For example, red 200, green 100 and amount 128 give 200 +
                // ((100-200)*128 >> 8) = 150.
                i = count;
                while (i != 0) {
                    int p = src[--i];
                    int r = p >> 16 & 255 & 255;
                    dst[i] = p & 0xffff0000;
                    dst[i] |= ((r + (((p >> 8 & 255 & 255) - r) * amount >> 8)) & 255) << 8;
                    dst[i] |= r + (((p & 255) - r) * amount >> 8) & 255;
                }
            } else {
                // At amount >= 255 no pixel changes, so the source array itself is returned and
                // dst is left untouched.
                dst = src;
            }
        } else {
            hasAlpha = true;
            // Scales each pixel's own alpha by factor/256. For example, alpha 255 with factor 128
            // gives 127.
            if (scaleAlpha) {
                i = count;
                while (i != 0) {
                    int p = src[--i];
                    int r = p >> 16 & 255 & 255;
                    int a = src[i] >>> 24;
                    dst[i] = (((a * factor >> 8) & 255) << 24)
                            | (r << 16) | (r << 8) | r;
                }
            } else if (colorKey) {
                int alpha = factor << 24;
                i = count;
                while (i != 0) {
                    int p = src[--i];
                    // Pixels whose red and blue bytes are both 0xff (green ignored) are treated as
                    // the key colour and become fully transparent 0.
                    if ((p & 16711935) != 0xff00ff) {
                        int r = p >> 16 & 255 & 255;
                        dst[i] = alpha | (r << 16) | (r << 8) | r;
                    } else {
                        dst[i] = 0;
                    }
                }
            } else {
                int alpha = factor << 24;
                i = count;
                while (i != 0) {
                    int p = src[--i];
                    int r = p >> 16 & 255 & 255;
                    dst[i] = alpha | (r << 16) | (r << 8) | r;
                }
            }
        }
        return dst;
    }

    /**
     * Opacity is clamped to 0..255 first. Modes: scaleAlpha multiplies each existing alpha,
     * colorKey gives every visible pixel one alpha, and otherwise every pixel gets the same alpha.
     */
    private static final int[] applyAlpha(int[] src, int[] dst, int count, int opacity, boolean colorKey, boolean scaleAlpha) {
        if (opacity < 0) {
            opacity = 0;
        } else if (opacity > 255) {
            opacity = 255;
        }
        int alpha = opacity & 255;
        if (scaleAlpha) {
            while (count > 0) {
                // Fully transparent pixels are zeroed in every channel, not just in alpha. A pixel
                // with alpha 200 at opacity 128 ends with alpha 100.
                int a = src[--count] >>> 24;
                if (a != 0) {
                    int scaled = a * alpha >> 8;
                    scaled &= 255;
                    dst[count] = src[count] & 16777215 | (scaled << 24);
                } else {
                    dst[count] = 0;
                }
            }
        } else if (colorKey) {
            int alphaBits = alpha << 24;
            while (count > 0) {
                if ((src[--count] & -16777216) != 0) {
                    dst[count] = src[count] & 16777215 | alphaBits;
                } else {
                    dst[count] = 0;
                }
            }
        } else {
            int alphaBits = alpha << 24;
            while (count > 0) {
                // As in applyTint, the left-hand --count is evaluated first, so src[count] reads
                // the slot being written.
                dst[--count] = src[count] & 16777215 | alphaBits;
            }
        }
        hasAlpha = true;
        return dst;
    }

    /**
     * Draws the source pixels at (x, y) first, whatever draw flag the caller holds, then fills dst
     * with a mask of colour effectParams[10][3]. Its alpha peaks at the centre of a band of width
     * endX starting at pivotX and falls toward both edges; slot 5 is the number of alpha bits, so
     * range = 2^shift - 1.
     */
    private static final int[] applyEdgeFade(Graphics g, int[] src, int[] dst, int x, int y, int width, int height, boolean scaleAlpha) {
        int pivotX = effectParams[10][1];
        int endX = effectParams[10][2];
        int color = effectParams[10][3] & 16777215;
        int shift = effectParams[10][5];
        int range = (1 << shift) - 1;
        int idx = 0;

        // When slot 4 is set, slot 1 is a screen x for the band centre. For example, pivot 100, x
        // 60 and endX 40 give pivotX 20, band columns 21..59, centred at column 40, which is
        // screen x 100.
        if (effectParams[10][4] != 0) {
            pivotX -= x;
            pivotX -= endX >> 1;
        }

        drawFiltered(g, src, idx, width, x, y, width, height, true);
        if (!scaleAlpha) {
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    int alpha = 0;
                    // Only pixels strictly inside the band with nonzero source alpha get a value.
                    // With the defaults (pivot 0, width 40, shift 8), column 20 gets 255 - (-1/20)
                    // = 255 and column 10 gets 255 - 2559/20 = 128.
                    if (px > pivotX && px < pivotX + endX && (src[idx] & -16777216) != 0) {
                        alpha = range - (((px - (pivotX + (endX >> 1)) < 0
                                ? -(px - (pivotX + (endX >> 1)))
                                : px - (pivotX + (endX >> 1))) << shift) - 1) / (endX >> 1);
                    }
                    alpha &= 255;
                    dst[idx++] = alpha << 24 | color;
                }
            }
        } else {
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    int blend = 0;
                    if (px > pivotX && px < pivotX + endX && (src[idx] & -16777216) != 0) {
                        // Here the falloff weights the source alpha instead. Column 10 with the
                        // defaults gives blend 255 - 2560/20 = 127, so source alpha 255 becomes
                        // 126.
                        blend = range - ((px - (pivotX + (endX >> 1)) < 0
                                ? -(px - (pivotX + (endX >> 1)))
                                : px - (pivotX + (endX >> 1))) << shift) / (endX >> 1);
                    }
                    int a = (src[idx] >>> 24) * blend >> 8;
                    a &= 255;
                    dst[idx++] = a << 24 | color;
                }
            }
        }
        hasAlpha = true;
        return dst;
    }

    /**
     * Every pixel with any nonzero alpha is replaced by color, and fully transparent pixels are
     * copied through. hasAlpha is raised only when color's own alpha byte is not 0xff.
     */
    private static final int[] applyOverlayColor(int[] src, int[] dst, int count, int color) {
        while (count > 0) {
            if ((src[--count] & -16777216) != 0) {
                dst[count] = color;
            } else {
                dst[count] = src[count];
            }
        }
        if ((color & -16777216) != -16777216) {
            hasAlpha = true;
        }
        return dst;
    }

    /**
     * Keeps alpha and red and copies red into green and blue. For example, 0x80C01020 becomes
     * 0x80C0C0C0.
     */
    static final int redToGray(int c) {
        int red = c >> 16 & 0xff & 255;
        return c & 0xFFFF0000 | (red << 8) | red;
    }

    /**
     * Every caller here passes offset 0, and the call always starts reading rgb at index 0.
     */
    private static final void drawFiltered(Graphics g, int[] rgb, int offset, int scanlength,
                                           int x, int y, int width, int height, boolean processAlpha) {
        drawRgbImage(g, rgb, 0, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Writes default settings for effects 9, 10, 12, 13, 14 and 16; other ids are left as they
     * are. Slot 0 = -1 makes resolveFlag keep the caller's flag, and effect 13's quality -1
     * selects the plain-copy scaling path.
     */
    private static void applyDefaults(int id) {
        switch (id) {
            case 0:
                break;
            case 1:
                break;
            case 9:
                effectParams[9][1] = -1;
                effectParams[9][0] = -1;
                effectParams[9][2] = 0;
                return;
            case 10:
                effectParams[10][1] = 0;
                effectParams[10][2] = 40;
                effectParams[10][3] = 16777215;
                effectParams[10][4] = 0;
                effectParams[10][5] = 8;
                effectParams[10][0] = -1;
                return;
            case 11:
                break;
            case 12:
                effectParams[12][1] = 255;
                effectParams[12][0] = -1;
                return;
            case 13:
                effectParams[13][1] = 100;
                effectParams[13][2] = -1;
                effectParams[13][0] = -1;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                return;
            case 14:
                effectParams[14][0] = -16777216;
                break;
            case 16:
                effectParams[16][0] = 0;
                return;
            case 17:
                break;
            default:
                break;
        }
    }

    static final void setFeature(int id) {
        featureMask |= 1 << id;
        // Only ids 0 to 4 are mirrored into fastMask.
        if ((1 << id & 0x1f) != 0) {
            fastMask |= 1 << id;
        }
    }

    static final void clearFeature(int id) {
        featureMask &= ~(1 << id);
        if ((1 << id & 0x1f) != 0) {
            fastMask &= ~(1 << id);
        }
    }

    static final boolean isFeatureSet(int id) {
        return (featureMask & 1 << id) != 0;
    }

    /**
     * 0x3f7e0 covers feature bits 5 to 10 and 12 to 17; bit 11 and bits 0 to 4 are excluded.
     */
    static final int getFeatureBits() {
        return featureMask & 0x3f7e0;
    }

    static final void clearFeatureBits() {
        featureMask &= ~0x3f7e0;
    }

    static final void setSetting(int feature, int index, int value) {
        effectParams[feature][index] = value;
    }

    static final int getSetting(int feature, int index) {
        return effectParams[feature][index];
    }

    /**
     * A uniform scale percent in slot 1 overrides the per-axis value unless it is 100. For
     * example, slot 1 = 50 gives 50, while slot 1 = 100 with slot 3 = 200 gives 200.
     */
    static final int getTargetWidth() {
        int res = effectParams[13][1];
        if (res != 100) {
            return res;
        }
        return effectParams[13][3];
    }

    static final int getTargetHeight() {
        int res = effectParams[13][1];
        if (res != 100) {
            return res;
        }
        return effectParams[13][4];
    }

    /**
     * Writes all three slots, so both getTargetWidth and getTargetHeight return scale.
     */
    static final void setScale(int scale) {
        setSetting(13, 1, scale);
        setSetting(13, 3, scale);
        setSetting(13, 4, scale);
    }

    /**
     * Effect 16 slot 0 is also read as the rotation angle in filterPixelsAdvanced.
     */
    static final void setOpacity(int opacity) {
        setSetting(16, 0, opacity);
    }

    static final int getOpacity() {
        return effectParams[16][0];
    }

    static final void rotateVector(int angle, int x, int y, int[] out) {
        rotateVectorFixed(cosTable(angle), sinTable(angle), x, y, out);
    }

    /**
     * Both outputs are fixed-point products of the table values, converted back by fromFixed.
     */
    private static void rotateVectorFixed(int cos, int sin, int x, int y, int[] out) {
        out[0] = fromFixed(x * sin - y * cos);
        out[1] = fromFixed(y * sin + x * cos);
    }

    static final void computeRotatedBounds(int angle, int width, int height, int[] out) {
        computeRotatedSize(cosTable(angle), sinTable(angle), width, height, out);
    }

    /**
     * Rotates the corners (0,h), (w,h) and (w,0) about (0,0), which stays fixed. Each box side is
     * the larger span of the two diagonals: |x2| against |x3-x1| for width, and the same for y.
     * Callers may pass PixelBuffer.scratch as out, because every scratch value is copied into
     * locals before out is written.
     */
    private static void computeRotatedSize(int cos, int sin, int width, int height, int[] out) {
        rotateVectorFixed(cos, sin, 0, height, PixelBuffer.scratch);
        int x1 = PixelBuffer.scratch[0];
        int y1 = PixelBuffer.scratch[1];
        rotateVectorFixed(cos, sin, width, height, PixelBuffer.scratch);
        int x2 = PixelBuffer.scratch[0];
        int y2 = PixelBuffer.scratch[1];
        rotateVectorFixed(cos, sin, width, 0, PixelBuffer.scratch);
        int x3 = PixelBuffer.scratch[0];
        int y3 = PixelBuffer.scratch[1];

        out[0] = Math.max(Math.abs(x2), Math.abs(x3 - x1));
        out[1] = Math.max(Math.abs(y2), Math.abs(y3 - y1));
    }

    /**
     * Mode 1 forces false, mode 2 forces true, and any other value (such as the default -1) keeps
     * defaultValue.
     */
    private static final boolean resolveFlag(boolean defaultValue, int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return defaultValue;
    }

    /**
     * Reads the image's top-left width x height pixels into a pooled buffer with scanlength equal
     * to width, then filters and draws them.
     */
    static final int[] filterImage(Graphics g, Image image, int x, int y, int width,
                                   int height, int transform, boolean colorKey, boolean scaleAlpha) {
        int[] rgb = PixelBuffer.obtain((int[]) null);
        getImageRgb(image, rgb, 0, width, 0, 0, width, height);
        return filterPixels(g, rgb, x, y, width, height, transform, colorKey, scaleAlpha);
    }

    static final int[] filterPixels(Graphics g, int[] rgb, int x, int y,
                                    int width, int height, int transform, boolean colorKey,
                                    boolean scaleAlpha) {
        return filterPixelsAdvanced(g, rgb, x, y, width, height, transform, colorKey, scaleAlpha, true);
    }

    /**
     * Returns null when it drew, when scaling clips everything away, when bit 17 is set or when no
     * effect bit matches. Scaling and rotation return their buffer only when draw is false; alpha,
     * tint, edge fade and overlay return their buffer without consulting draw.
     */
    static final int[] filterPixelsAdvanced(Graphics g, int[] inputRgb, int x, int y,
                                            int width, int height, int transform, boolean colorKey,
                                            boolean scaleAlpha, boolean draw) {
        hasAlpha = colorKey;
        srcWidth = width;
        srcHeight = height;
        dstWidth = width;
        dstHeight = height;
        // Mask 0x5600 covers the whole-buffer effects (bits 9, 10, 12 and 14). Their pixels are
        // reoriented up front and transform is cleared, with transform bit 4 swapping the two
        // axes.
        if ((featureMask & 0x5600) != 0) {
            if ((transform & 4) != 0) {
                srcWidth = height;
                srcHeight = width;
                width = srcWidth;
                height = srcHeight;
            }
            inputRgb = PixelBuffer.transform(inputRgb, width, height, transform);
            dstWidth = width;
            dstHeight = height;
            transform = 0;
        }
        int[] outputRgb = PixelBuffer.outputFor(inputRgb, width, height);
        // Scaling, feature bit 13.
        if ((featureMask & 0x2000) != 0) {
            // scaling
            boolean blendAlpha = resolveFlag(scaleAlpha, effectParams[13][0]);
            int targetW = getTargetWidth();
            int targetH = getTargetHeight();
            int quality = effectParams[13][2];
            int rgbCount = 0;
            // Bit 0 (mirror) is kept for the sampling loops, and the other bits are applied now.
            // When bit 4 is present the whole transform is applied and cleared, so the loops do
            // not mirror again.
            int flipMode = transform & ~1;
            if ((transform & 4) != 0) {
                flipMode = transform;
                transform = 0;
            }
            if (flipMode != 0) {
                if ((flipMode & 4) != 0) {
                    srcWidth = height;
                    srcHeight = width;
                    width = srcWidth;
                    height = srcHeight;
                }
                inputRgb = PixelBuffer.transform(inputRgb, width, height, flipMode);
                outputRgb = PixelBuffer.outputFor(inputRgb, width, height);
            }
            // Rounds up. For example, width 31 at 50% gives 1550/100 = 15 with a remainder, so 16.
            int scaledWidth = width * targetW / 100 + (width * targetW % 100 != 0 ? 1 : 0);
            int scaledHeight = height * targetH / 100 + (height * targetH % 100 != 0 ? 1 : 0);
            dstWidth = scaledWidth;
            dstHeight = scaledHeight;
            if (scaledWidth > 0 && scaledHeight > 0) {
                // 8.8 fixed-point source step per output pixel. For example, 30 source pixels into
                // 15 gives 512, which is 2.0.
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int clipX = clipLeftOf(g, false);
                int clipY = clipTopOf(g, false);
                int clipW = clipWidthOf(g, false);
                int clipH = clipHeightOf(g, false);
                int fullWidth = scaledWidth;
                int colStart = 0;
                int colEnd = scaledWidth;
                int rowStart = 0;
                // Clipping: colStart and rowStart count output columns and rows skipped at the
                // left and top, and colEnd is the exclusive right limit. For example, x = -5 with
                // clip 0 and width 20 gives width 15, colStart 5 and x 0.
                if (x < clipX) {
                    scaledWidth -= clipX - x;
                    if (scaledWidth <= 0) {
                        return null;
                    }
                    colStart = clipX - x;
                    x = clipX;
                }
                if (y < clipY) {
                    scaledHeight -= clipY - y;
                    if (scaledHeight <= 0) {
                        return null;
                    }
                    rowStart = clipY - y;
                    y = clipY;
                }
                if (x + scaledWidth > clipX + clipW) {
                    scaledWidth = clipX + clipW - x;
                    if (scaledWidth <= 0) {
                        return null;
                    }
                    colEnd = colStart + scaledWidth;
                }
                if (y + scaledHeight > clipY + clipH) {
                    scaledHeight = clipY + clipH - y;
                    if (scaledHeight <= 0) {
                        return null;
                    }
                }
                // Output is produced in blocks of whole rows that fit the output buffer. For
                // example, a buffer of 4096 and width 100 gives 40 rows per block.
                int linesPerBlock = outputRgb.length / scaledWidth;
                if (linesPerBlock <= 0) {
                    return null;
                }
                int linesRemaining = linesPerBlock;
                int blockY = y;
                // Copies pixels unchanged, filling each block from its bottom line up. The partial
                // block at the bottom is drawn first: height 100 with 40-row blocks draws rows
                // 80..99, then 40..79, then 0..39.
                if (quality < 0) {
                    // copies pixels unchanged, filling each block from its bottom line up
                    int startX1;
                    int dx;
                    int blockSize = linesPerBlock * scaledWidth;
                    // The buffer is filled right to left, so the mirrored case reads source
                    // columns forward and the normal case starts at colEnd-1 and steps back.
                    if ((transform & 1) != 0) {
                        startX1 = (fullWidth - colEnd) * stepX;
                        dx = stepX;
                    } else {
                        startX1 = (colEnd - 1) * stepX;
                        dx = -stepX;
                    }
                    int remainder = scaledHeight - scaledHeight / linesPerBlock * linesPerBlock;
                    if (remainder == 0) {
                        remainder = linesPerBlock;
                    }
                    int linesToDraw = remainder;
                    int drawOffset = remainder * scaledWidth;
                    int drawY = y + scaledHeight - remainder;
                    int yCount = scaledHeight;
                    // srcY starts one step below the last visible row and is decremented before
                    // each use.
                    for (int srcY = (scaledHeight + rowStart) * stepY; --yCount >= 0; ) {
                        srcY -= stepY;
                        // Row offset and column start are combined in 8.8 form, so a single >> 8
                        // yields the array index.
                        int srcX = (((srcY >> 8) * width) << 8) + startX1;
                        for (int px = colEnd; --px >= colStart; ) {
                            drawOffset--;
                            outputRgb[drawOffset] = inputRgb[srcX >> 8];
                            srcX += dx;
                        }
                        if (--remainder == 0) {
                            if (draw) {
                                drawFiltered(g, outputRgb, 0, scaledWidth, x, drawY, scaledWidth, linesToDraw, colorKey);
                            }
                            linesToDraw = linesPerBlock;
                            drawY -= linesPerBlock;
                            remainder = linesPerBlock;
                            drawOffset = blockSize;
                        }
                    }
                } else {
                    // The other quality paths fill rows top-down; mirroring starts at the
                    // rightmost visible source column and steps left.
                    int startX1;
                    int dx;
                    if ((transform & 1) != 0) {
                        startX1 = (fullWidth - colStart - 1) * stepX;
                        dx = -stepX;
                    } else {
                        startX1 = colStart * stepX;
                        dx = stepX;
                    }
                    // Every pixel gets alpha quality & 255; for example, quality 255 makes every
                    // output pixel opaque.
                    if (!blendAlpha && !colorKey) {
                        int alpha = (quality & 255) << 24;
                        for (int py = 0, srcY = rowStart * stepY; py < scaledHeight; py++, srcY += stepY) {
                            int line = (srcY >> 8) * width;
                            for (int px = 0, srcX = startX1; px < scaledWidth; px++, srcX += dx) {
                                outputRgb[rgbCount++] = alpha | inputRgb[line + (srcX >> 8)] & 16777215;
                            }
                            if (--linesRemaining == 0) {
                                if (draw) {
                                    drawFiltered(g, outputRgb, 0, scaledWidth, x, blockY, scaledWidth, linesPerBlock, true);
                                }
                                blockY += linesPerBlock;
                                linesRemaining = linesPerBlock;
                                rgbCount = 0;
                            }
                        }
                    } else if (!blendAlpha && colorKey) {
                        int alpha = (quality & 255) << 24;
                        for (int py = 0, srcY = rowStart * stepY; py < scaledHeight; py++, srcY += stepY) {
                            int line = (srcY >> 8) * width;
                            for (int px = 0, srcX = startX1; px < scaledWidth; px++, srcX += dx) {
                                int pixel = inputRgb[line + (srcX >> 8)] & 16777215;
                                // Pure magenta and pure black RGB values become fully transparent.
                                if (pixel != 16711935 && pixel != 0) {
                                    outputRgb[rgbCount++] = alpha | pixel;
                                } else {
                                    outputRgb[rgbCount++] = 0;
                                }
                            }
                            if (--linesRemaining == 0) {
                                if (draw) {
                                    drawFiltered(g, outputRgb, 0, scaledWidth, x, blockY, scaledWidth, linesPerBlock, true);
                                }
                                blockY += linesPerBlock;
                                linesRemaining = linesPerBlock;
                                rgbCount = 0;
                            }
                        }
                    } else {
                        // Used whenever blendAlpha is true: each pixel's alpha is scaled by
                        // quality/256.
                        for (int py = 0, srcY = rowStart * stepY; py < scaledHeight; py++, srcY += stepY) {
                            int line = (srcY >> 8) * width;
                            for (int px = 0, srcX = startX1; px < scaledWidth; px++, srcX += dx) {
                                int k = line + (srcX >> 8);
                                int a = inputRgb[k] >>> 24;
                                int alpha = (a * quality >> 8) & 255 & 255;
                                alpha <<= 24;
                                outputRgb[rgbCount++] = alpha | inputRgb[k] & 16777215;
                            }
                            if (--linesRemaining == 0) {
                                if (draw) {
                                    drawFiltered(g, outputRgb, 0, scaledWidth, x, blockY, scaledWidth, linesPerBlock, true);
                                }
                                blockY += linesPerBlock;
                                linesRemaining = linesPerBlock;
                                rgbCount = 0;
                            }
                        }
                    }
                    // Draws the rows still pending in a final, shorter block.
                    if (draw && linesRemaining != linesPerBlock) {
                        drawFiltered(g, outputRgb, 0, scaledWidth, x, blockY, scaledWidth, linesPerBlock - linesRemaining, true);
                    }
                }
                if (draw) {
                    return null;
                }
                return outputRgb;
            }
            // Reached when the scaled width or height is zero or less.
            return null;
        }
        // Bit 17 suppresses every remaining effect.
        if ((featureMask & 0x20000) == 0) {
            if ((featureMask & 0x10000) != 0) {
                // rotation
                int angle = getOpacity();
                if ((transform & 4) != 0) {
                    transform &= ~4;
                    angle += degreesScaled(90);
                }
                if (transform != 0) {
                    inputRgb = PixelBuffer.transform(inputRgb, width, height, transform);
                    outputRgb = PixelBuffer.outputFor(inputRgb, width, height);
                }
                int cosA = cosTable(angle);
                int sinA = sinTable(angle);
                computeRotatedSize(cosA, sinA, width, height, PixelBuffer.scratch);
                int rotWidth = PixelBuffer.scratch[0];
                int rotHeight = PixelBuffer.scratch[1];
                // The output box grows by padX and padY on each side, keeping the source centred.
                int halfW = rotWidth >> 1;
                int halfH = rotHeight >> 1;
                int padX = rotWidth - width >> 1;
                int padY = rotHeight - height >> 1;
                int halfHCos = halfH * cosA;
                int negHalfHSin = -halfH * sinA;
                int halfWCos = halfW * cosA;
                int halfWSin = halfW * sinA;
                int centerX = halfW - padX;
                int centerY = halfH - padY;
                int colU = -halfWSin;
                int colV = -halfWCos;
                // Inverse mapping column by column: u and v step by the table values per row.
                // dstPos moves down a column by rotWidth, and any source point outside the image
                // yields transparent 0.
                for (int destX = 0; destX < rotWidth; destX++) {
                    int u = colU - halfHCos;
                    int v = negHalfHSin - colV;
                    int dstPos = destX;
                    for (int destY = 0; destY < rotHeight; destY++) {
                        int srcX = centerX + fromFixed(u);
                        int srcY = centerY + fromFixed(v);
                        u += cosA;
                        v += sinA;
                        if (srcX >= 0 && srcY >= 0 && srcX < width && srcY < height) {
                            outputRgb[dstPos] = inputRgb[srcY * width + srcX];
                        } else {
                            outputRgb[dstPos] = 0;
                        }
                        dstPos += rotWidth;
                    }
                    colU += sinA;
                    colV += cosA;
                }
                dstWidth = rotWidth;
                dstHeight = rotHeight;
                if (draw) {
                    // Drawn with its top-left at (x, y), so a larger box extends right and down
                    // from the original position.
                    drawFiltered(g, outputRgb, 0, rotWidth, x, y, rotWidth, rotHeight, true);
                }
                if (draw) {
                    return null;
                }
                return outputRgb;
            }
            // Alpha, feature bit 12: slot 1 is the opacity and slot 0 is the blend mode.
            if ((featureMask & 0x1000) != 0) {
                boolean blend = resolveFlag(scaleAlpha, effectParams[12][0]);
                return applyAlpha(inputRgb, outputRgb, width * height, effectParams[12][1], colorKey, blend);
            }
            // Tint, feature bit 9: slot 2 is the amount and slot 1 is the factor. The defaults
            // (factor -1, amount 0) copy red into green and blue.
            if ((featureMask & 0x200) != 0) {
                boolean blend = resolveFlag(scaleAlpha, effectParams[9][0]);
                return applyTint(inputRgb, outputRgb, width * height, effectParams[9][2], effectParams[9][1], colorKey, blend);
            }
            if ((featureMask & 0x400) != 0) {
                return applyEdgeFade(g, inputRgb, outputRgb, x, y, width, height, resolveFlag(scaleAlpha, effectParams[10][0]));
            }
            // Overlay (bit 14) runs only when bits 5 to 8 are all clear.
            if ((featureMask & 0x20) == 0 && (featureMask & 0x40) == 0 && (featureMask & 0x80) == 0
                    && (featureMask & 0x100) == 0 && (featureMask & 0x4000) != 0) {
                return applyOverlayColor(inputRgb, outputRgb, width * height, effectParams[14][0]);
            }
        }
        return null;
    }
}
