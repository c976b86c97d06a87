/*
 * Renders palette-indexed sprite pixels as ARGB through one effect chosen by bits of the static
 * featureMask: a clipped, scaled blit drawn in row blocks; a rotation; or per-pixel alpha, tint,
 * edge fade or overlay passes handed to helper methods. Effect settings are read from rows of
 * effectParams. The pixel buffer comes from Sprite.obtainBuffer. applyEffect writes srcWidth,
 * srcHeight, dstWidth, dstHeight and hasAlpha on every call so other code can read the resulting
 * sizes afterwards. The file also draws straight-line RGB gradients and a 70-row ARGB colour ramp
 * tiled across a width.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass whose pixel work is done in static methods; its pointer callbacks are overridden
 * with empty bodies, so touch input does nothing here.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    public static int level;
    private static byte[] byteTable;
    private static short[][] bonusTableA;
    private static short[][] bonusTableB;
    public static boolean dirty2;
    private static short[] shortTable;
    /**
     * Target for drawGradientRect and fillColorRamp; it must be set before either is called.
     */
    public static Graphics screenGraphics = null;
    private static String archiveName;
    private static long elapsedTime;
    private static String statusText2;
    /**
     * applyEffect tests these bits in a fixed order: 0x2000, then 0x20000, 0x10000, 0x1000, 0x200,
     * 0x400 and last 0x4000. The first match wins.
     */
    private static int featureMask;
    /**
     * applyEffect reads rows 13, 12, 9, 10 and 14, one row per effect; each row must hold as many
     * entries as its path reads.
     */
    private static int[][] effectParams;
    static boolean hasAlpha;
    static int srcWidth;
    static int srcHeight;
    static int dstWidth;
    static int dstHeight;

    /**
     * Returns null once it has drawn, or when nothing is visible. Only the helper passes (alpha,
     * tint, edge fade, overlay) pass back a buffer. In the scaled and rotated paths drawNow is
     * fixed at true, so those paths always draw and return null.
     */
    static final int[] applyEffect(final Graphics graphics, byte[] indices,
            final int[] palette, int destX, int destY, int srcW, int srcH,
            int transformFlags, final boolean hasAlphaIn, final boolean edgeSafe) {
        // Stored first, so that when no path scales or rotates the destination size equals the
        // source size.
        hasAlpha = hasAlphaIn;
        srcWidth = srcW;
        srcHeight = srcH;
        dstWidth = srcW;
        dstHeight = srcH;
        // 0x5600 is bits 0x4000, 0x1000, 0x400 and 0x200 together. For those effects the transform
        // is applied to the indices up front. Flag 4 swaps width and height in both the statics
        // and the locals, so the buffer and the later loops use the transformed shape.
        if ((featureMask & 0x5600) != 0) {
            if ((transformFlags & 4) != 0) {
                final int swap = srcWidth;
                srcWidth = srcHeight;
                srcHeight = swap;
                srcW = srcWidth;
                srcH = srcHeight;
            }
            indices = Sprite.transform(indices, srcW, srcH, transformFlags);
        }
        int[] rgb = Sprite.obtainBuffer((int[]) null, srcW, srcH);
        if ((featureMask & 0x2000) != 0) {
            // Edge handling comes from the caller's flag combined with effectParams[13][0].
            final boolean safeEdges = resolveFlag(edgeSafe, effectParams[13][0]);
            // These are used as percentages: the lines below divide by 100.
            final int scalePercentX = getTargetWidth();
            final int scalePercentY = getTargetHeight();
            // A negative alpha selects the opaque bottom-up path; otherwise its low byte sets
            // pixel alpha.
            final int alpha = effectParams[13][2];
            final boolean drawNow = true;
            int pos = 0;
            // Mirror bit 1 is taken out of the transform and done while sampling, by stepping x
            // backwards. With flag 4, the whole flag set goes through transform and transformFlags
            // is cleared, so sampling does no mirroring.
            int mode = transformFlags & ~0x1;
            if ((transformFlags & 0x4) != 0) {
                mode = transformFlags;
                transformFlags = 0;
            }
            if (mode != 0) {
                if ((mode & 0x4) != 0) {
                    srcWidth = srcH;
                    srcHeight = srcW;
                    srcW = srcWidth;
                    srcH = srcHeight;
                }
                indices = Sprite.transform(indices, srcW, srcH, mode);
                rgb = Sprite.obtainBuffer((int[]) null, srcW, srcH);
            }
            // scaled size, rounded up
            int copyW = srcW * scalePercentX / 100 + ((srcW * scalePercentX % 100 != 0) ? 1 : 0);
            int copyH = srcH * scalePercentY / 100 + ((srcH * scalePercentY % 100 != 0) ? 1 : 0);
            dstWidth = copyW;
            dstHeight = copyH;
            if (copyW <= 0 || copyH <= 0) {
                return null;
            }
            // 24.8 fixed-point source steps per destination pixel
            final int stepX = (srcW << 8) / copyW;
            final int stepY = (srcH << 8) / copyH;
            final int clipLeft = clipLeftOf(graphics, false);
            final int clipTop = clipTopOf(graphics, false);
            final int clipWidth = clipWidthOf(graphics, false);
            final int clipHeight = clipHeightOf(graphics, false);
            // Kept unclipped because the mirrored start offsets are measured from the full scaled
            // width.
            final int fullW = copyW;
            int copyX = 0;
            int copyEnd = copyW;
            int copyY = 0;
            // Left trim. Example: destX -3, clipLeft 0, copyW 15 becomes copyW 12 with copyX 3
            // (three scaled columns skipped) and destX 0.
            if (destX < clipLeft) {
                copyW -= clipLeft - destX;
                if (copyW <= 0) {
                    return null;
                }
                copyX = clipLeft - destX;
                destX = clipLeft;
            }
            if (destY < clipTop) {
                copyH -= clipTop - destY;
                if (copyH <= 0) {
                    return null;
                }
                copyY = clipTop - destY;
                destY = clipTop;
            }
            // copyEnd is the exclusive end column inside the scaled image; it changes only when
            // the right edge is trimmed.
            if (destX + copyW > clipLeft + clipWidth) {
                copyW = clipLeft + clipWidth - destX;
                if (copyW <= 0) {
                    return null;
                }
                copyEnd = copyX + copyW;
            }
            // The assignment inside the condition trims copyH to the clip bottom, and the method
            // returns null if nothing is left.
            if (destY + copyH > clipTop + clipHeight && (copyH = clipTop + clipHeight - destY) <= 0) {
                return null;
            }
            // rows that fit into the shared buffer at once
            final int rowsPerBlock = rgb.length / copyW;
            if (rowsPerBlock <= 0) {
                return null;
            }
            int rowsLeft = rowsPerBlock;
            int blockY = destY;
            // Opaque path: rows run bottom to top and columns right to left, filling the buffer
            // backwards from the end of each block.
            if (alpha < 0) {
                final int blockSize = rowsPerBlock * copyW;
                int xFrac;
                int xStep;
                // The rightmost output column is sampled first. Unmirrored, it reads column
                // copyEnd-1 and x steps back. Mirrored, it reads (fullW - copyEnd) and x steps
                // forward.
                if ((transformFlags & 0x1) != 0) {
                    xFrac = (fullW - copyEnd) * stepX;
                    xStep = stepX;
                }
                else {
                    xFrac = (copyEnd - 1) * stepX;
                    xStep = -stepX;
                }
                // filled bottom-up, so the first block holds the remainder rows
                int blockRows = copyH - copyH / rowsPerBlock * rowsPerBlock;
                if (blockRows == 0) {
                    blockRows = rowsPerBlock;
                }
                int drawRows = blockRows;
                int pixel = blockRows * copyW;
                // Top of the bottom-most block; it moves up by a full block after each draw.
                int drawY = destY + copyH - blockRows;
                int row = copyH;
                // Starts one step past the last visible row, because fy is decremented before each
                // use.
                int fy = (copyH + copyY) * stepY;
                while (--row >= 0) {
                    // The source row offset is shifted back to 24.8 and the column fraction is
                    // added, so fx >> 8 indexes indices directly.
                    int fx = (((fy -= stepY) >> 8) * srcW << 8) + xFrac;
                    for (int ix = copyEnd; --ix >= copyX; fx += xStep) {
                        // The byte is masked to 0..255 so that indices above 127 do not go
                        // negative.
                        rgb[--pixel] = palette[indices[fx >> 8] & 0xFF];
                    }
                    // Each filled block is drawn from the start of the buffer. Every later block
                    // is full size, so pixel is reset to blockSize.
                    if (--blockRows == 0) {
                        if (drawNow) {
                            drawFiltered(graphics, rgb, 0, copyW, destX, drawY, copyW, drawRows, hasAlphaIn);
                        }
                        drawRows = rowsPerBlock;
                        drawY -= rowsPerBlock;
                        blockRows = rowsPerBlock;
                        pixel = blockSize;
                    }
                }
            }
            else {
                // Alpha path: rows run top to bottom and columns left to right, filling the buffer
                // forward. When mirrored, the first column samples the mirrored position of copyX
                // and x steps back.
                int xFrac;
                int xStep;
                if ((transformFlags & 0x1) != 0) {
                    xFrac = (fullW - copyX - 1) * stepX;
                    xStep = -stepX;
                }
                else {
                    xFrac = copyX * stepX;
                    xStep = stepX;
                }
                // Three fills follow. With no edge handling and no source alpha, a constant alpha
                // replaces every pixel's alpha. With source alpha but no edge handling, pixels
                // whose RGB is 16711935 or 0 become fully transparent. Otherwise each pixel's own
                // alpha is scaled by alpha.
                if (!safeEdges && !hasAlphaIn) {
                    final int alphaBits = (alpha & 0xFF) << 24;
                    int fy = copyY * stepY;
                    int y = 0;
                    while (y < copyH) {
                        final int arg2 = (fy >> 8) * srcW;
                        int x = 0;
                        int fx = xFrac;
                        while (x < copyW) {
                            rgb[pos++] = (alphaBits | (palette[indices[arg2 + (fx >> 8)] & 0xFF] & 0xFFFFFF));
                            ++x;
                            fx += xStep;
                        }
                        // A full block is drawn with alpha enabled, and the next block starts
                        // rowsPerBlock lower at the start of the buffer.
                        if (--rowsLeft == 0) {
                            if (drawNow) {
                                drawFiltered(graphics, rgb, 0, copyW, destX, blockY, copyW, rowsPerBlock, true);
                            }
                            blockY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            pos = 0;
                        }
                        ++y;
                        fy += stepY;
                    }
                }
                else if (!safeEdges && hasAlphaIn) {
                    final int alphaBits = (alpha & 0xFF) << 24;
                    int fy = copyY * stepY;
                    int y = 0;
                    while (y < copyH) {
                        final int arg3 = (fy >> 8) * srcW;
                        int x = 0;
                        int fx = xFrac;
                        while (x < copyW) {
                            int color;
                            if ((color = (palette[indices[arg3 + (fx >> 8)] & 0xFF] & 0xFFFFFF)) != 16711935 && color != 0) {
                                rgb[pos++] = alphaBits | color;
                            }
                            else {
                                rgb[pos++] = 0;
                            }
                            ++x;
                            fx += xStep;
                        }
                        if (--rowsLeft == 0) {
                            if (drawNow) {
                                drawFiltered(graphics, rgb, 0, copyW, destX, blockY, copyW, rowsPerBlock, true);
                            }
                            blockY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            pos = 0;
                        }
                        ++y;
                        fy += stepY;
                    }
                }
                else {
                    int fy = copyY * stepY;
                    int y = 0;
                    while (y < copyH) {
                        final int arg4 = (fy >> 8) * srcW;
                        int x = 0;
                        int fx = xFrac;
                        while (x < copyW) {
                            final int index = arg4 + (fx >> 8);
                            int alphaScaled = palette[indices[index] & 0xFF] >>> 24;
                            // Example: palette alpha 255 and alpha 128 give 255*128 >> 8 = 127.
                            alphaScaled = (alphaScaled * alpha >> 8 & 0xFF & 0xFF);
                            rgb[pos++] = ((alphaScaled << 24) | (palette[indices[index] & 0xFF] & 0xFFFFFF));
                            ++x;
                            fx += xStep;
                        }
                        if (--rowsLeft == 0) {
                            if (drawNow) {
                                drawFiltered(graphics, rgb, 0, copyW, destX, blockY, copyW, rowsPerBlock, true);
                            }
                            blockY += rowsPerBlock;
                            rowsLeft = rowsPerBlock;
                            pos = 0;
                        }
                        ++y;
                        fy += stepY;
                    }
                }
                // Draws the rows left after the last full block. Example: copyH 20 and
                // rowsPerBlock 8 leave rowsLeft 4 after 20 rows, so 4 rows are drawn.
                if (drawNow && rowsLeft != rowsPerBlock) {
                    drawFiltered(graphics, rgb, 0, copyW, destX, blockY, copyW, rowsPerBlock - rowsLeft, true);
                }
            }
            if (drawNow) {
                return null;
            }
            return rgb;
        }
        else {
            // This bit stops every non-scaling effect before any work is done.
            if ((featureMask & 0x20000) != 0) {
                return null;
            }
            if ((featureMask & 0x10000) != 0) {
                // The value is used as a rotation angle in the units of degreesScaled and the trig
                // tables.
                int angle = getOpacity();
                final boolean drawNow2 = true;
                // Flag 4 becomes an extra 90 degrees of rotation rather than a transform, and the
                // remaining flags go through transform.
                if ((transformFlags & 0x4) != 0) {
                    transformFlags &= ~0x4;
                    angle += degreesScaled(90);
                }
                if (transformFlags != 0) {
                    indices = Sprite.transform(indices, srcW, srcH, transformFlags);
                    rgb = Sprite.obtainBuffer((int[]) null, srcW, srcH);
                }
                final int cos = cosTable(angle);
                final int sin = sinTable(angle);
                // Writes the rotated bounding size into Sprite.rotatedSize: width at [0] and
                // height at [1].
                computeRotatedSize(cos, sin, srcW, srcH, Sprite.rotatedSize);
                final int rotW = Sprite.rotatedSize[0];
                final int rotH = Sprite.rotatedSize[1];
                // k1 and k2 are half the rotated box. ox and oy centre the source inside it, so cx
                // and cy are the source-space point that output positions are measured from.
                final int k1 = rotW >> 1;
                final int k2 = rotH >> 1;
                final int ox = rotW - srcW >> 1;
                final int oy = rotH - srcH >> 1;
                final int dx1 = k2 * cos;
                final int dx2 = -k2 * sin;
                final int dy1 = k1 * cos;
                final int dy2 = k1 * sin;
                final int cx = k1 - ox;
                final int cy = k2 - oy;
                int txBase = -dy2;
                int tyBase = -dy1;
                int row = 0;
                // output is filled column by column
                while (row < rotW) {
                    int tx = txBase - dx1;
                    int ty = dx2 - tyBase;
                    int index = row;
                    int col = 0;
                    while (col < rotH) {
                        final int sx2 = cx + fromFixed(tx);
                        final int sy2 = cy + fromFixed(ty);
                        tx += cos;
                        ty += sin;
                        if (sx2 >= 0 && sy2 >= 0 && sx2 < srcW && sy2 < srcH) {
                            rgb[index] = palette[indices[sy2 * srcW + sx2] & 0xFF];
                        }
                        else {
                            rgb[index] = 0;
                        }
                        // Moving one row down in the output is a step of rotW in the buffer.
                        index += rotW;
                        ++col;
                    }
                    txBase += sin;
                    tyBase += cos;
                    ++row;
                }
                // Set here so callers read the rotated box size and not the source size.
                dstWidth = rotW;
                dstHeight = rotH;
                if (drawNow2) {
                    drawFiltered(graphics, rgb, 0, rotW, destX, destY, rotW, rotH, true);
                }
                if (drawNow2) {
                    return null;
                }
                return rgb;
            }
            else if ((featureMask & 0x1000) != 0) {
                // Palette colours fill the whole buffer, then applyAlpha uses effectParams[12][1]
                // and the resolved edge flag.
                final boolean safeEdges2 = resolveFlag(edgeSafe, effectParams[12][0]);
                final int alphaPercent = effectParams[12][1];
                final int pixelCount = srcW * srcH;
                int[] mapped = mapPalette(indices, palette, rgb);
                return applyAlpha(mapped, rgb, pixelCount, alphaPercent, hasAlphaIn, safeEdges2);
            }
            else if ((featureMask & 0x200) != 0) {
                // Tint colour comes from effectParams[9][2] and its strength from
                // effectParams[9][1].
                final boolean safeEdges2 = resolveFlag(edgeSafe, effectParams[9][0]);
                final int tint = effectParams[9][2];
                final int alphaPercent = effectParams[9][1];
                final int pixelCount = srcW * srcH;
                int[] mapped = mapPalette(indices, palette, rgb);
                return applyTint(mapped, rgb, pixelCount, tint, alphaPercent, hasAlphaIn, safeEdges2);
            }
            else if ((featureMask & 0x400) != 0) {
                // Only this pass receives the Graphics and the destination position.
                final boolean safeEdges2 = resolveFlag(edgeSafe, effectParams[10][0]);
                int[] mapped = mapPalette(indices, palette, rgb);
                return applyEdgeFade(graphics, mapped, rgb, destX, destY, srcW, srcH, safeEdges2);
            }
            else {
                // The overlay runs only when 0x4000 is set and none of 0x20, 0x40, 0x80 or 0x100
                // is; any other combination returns null without drawing.
                if ((featureMask & 0x20) == 0 && (featureMask & 0x40) == 0 && (featureMask & 0x80) == 0 && (featureMask & 0x100) == 0 && (featureMask & 0x4000) != 0) {
                    final int alphaPercent = effectParams[14][0];
                    final int pixelCount = srcW * srcH;
                    int[] mapped = mapPalette(indices, palette, rgb);
                    return applyOverlayColor(mapped, rgb, pixelCount, alphaPercent);
                }
                return null;
            }
        }
    }

    /**
     * Writes one palette colour per index, walking backwards through indices, into the buffer
     * Sprite.obtainBuffer returns for rgb, and returns that buffer.
     */
    private static final int[] mapPalette(final byte[] indices, final int[] palette,
            final int[] rgb) {
        final int[] result = Sprite.obtainBuffer(rgb);
        int i = indices.length;
        while (--i >= 0) {
            result[i] = palette[indices[i] & 0xFF];
        }
        return result;
    }

    /**
     * Same as fillGradient, drawn on screenGraphics.
     */
    static void drawGradientRect(final int x, final int y, final int w, final int h,
            final int startColor, final int endColor, final int direction) {
        fillGradient(screenGraphics, x, y, w, h, startColor, endColor, direction);
    }

    /**
     * Each channel is kept in 16.16 fixed point and stepped over w-1 or h-1 lines, so the last
     * line reaches endColor. Direction 8 runs left to right, 4 right to left, 16 bottom to top and
     * 32 top to bottom; any other value draws nothing. Only RGB is used. Example: red 0 to 255
     * over w 6 gives span 5, and the lines are 0, 51, 102, 153, 204, 255.
     */
    static void fillGradient(final Graphics graphics, final int x, final int y,
            final int w, final int h, final int startColor, final int endColor,
            final int direction) {
        final int startRed = startColor >> 16 & 0xFF;
        final int startGreen = startColor >> 8 & 0xFF;
        final int startBlue = startColor & 0xFF;
        final int endRed = endColor >> 16 & 0xFF;
        final int endGreen = endColor >> 8 & 0xFF;
        final int endBlue = endColor & 0xFF;
        final int fadeRed = endRed - startRed;
        final int fadeGreen = endGreen - startGreen;
        final int fadeBlue = endBlue - startBlue;
        final int right = x + w - 1;
        final int bottom = y + h - 1;
        int currentRed = startRed << 16;
        int currentGreen = startGreen << 16;
        int currentBlue = startBlue << 16;
        switch (direction) {
            case 8: {
                final int span = right - x;
                final int redStep = (fadeRed << 16) / span;
                final int greenStep = (fadeGreen << 16) / span;
                final int blueStep = (fadeBlue << 16) / span;
                int px = x;
                while (px <= right) {
                    setRgbColor(graphics, currentRed >> 16, currentGreen >> 16, currentBlue >> 16);
                    drawLineOn(graphics, px, y, px, bottom);
                    currentRed += redStep;
                    currentGreen += greenStep;
                    currentBlue += blueStep;
                    ++px;
                }
                break;
            }
            case 4: {
                final int span = right - x;
                final int redStep = (fadeRed << 16) / span;
                final int greenStep = (fadeGreen << 16) / span;
                final int blueStep = (fadeBlue << 16) / span;
                int px = right;
                while (px >= x) {
                    setRgbColor(graphics, currentRed >> 16, currentGreen >> 16, currentBlue >> 16);
                    drawLineOn(graphics, px, y, px, bottom);
                    currentRed += redStep;
                    currentGreen += greenStep;
                    currentBlue += blueStep;
                    --px;
                }
                break;
            }
            case 16: {
                final int span = bottom - y;
                final int redStep = (fadeRed << 16) / span;
                final int greenStep = (fadeGreen << 16) / span;
                final int blueStep = (fadeBlue << 16) / span;
                int py = bottom;
                while (py >= y) {
                    setRgbColor(graphics, currentRed >> 16, currentGreen >> 16, currentBlue >> 16);
                    drawLineOn(graphics, x, py, right, py);
                    currentRed += redStep;
                    currentGreen += greenStep;
                    currentBlue += blueStep;
                    --py;
                }
                break;
            }
            case 32: {
                final int span = bottom - y;
                final int redStep = (fadeRed << 16) / span;
                final int greenStep = (fadeGreen << 16) / span;
                final int blueStep = (fadeBlue << 16) / span;
                int py = y;
                while (py <= bottom) {
                    setRgbColor(graphics, currentRed >> 16, currentGreen >> 16, currentBlue >> 16);
                    drawLineOn(graphics, x, py, right, py);
                    currentRed += redStep;
                    currentGreen += greenStep;
                    currentBlue += blueStep;
                    ++py;
                }
                break;
            }
        }
    }

    /**
     * Builds a 70-row vertical ARGB ramp from startColor to endColor, alpha included, in a strip
     * blockWidth pixels wide, then draws copies of the strip side by side across width.
     */
    private static void fillColorRamp(int x, final int y, final int width, final int fillWidth, final int endColor, int startColor, final int requestedHeight) {
        final int height = 70;
        final int[] stripRgb = Sprite.obtainBuffer((int[]) null);
        // The strip width is capped so that 70 rows of it fit in the shared buffer.
        int blockWidth = (width < stripRgb.length / height) ? width : (stripRgb.length / height);
        int cursor = 0;
        final int startAlpha = startColor >>> 24;
        final int startRed = startColor >> 16 & 0xFF;
        final int startGreen = startColor >> 8 & 0xFF;
        final int startBlue = startColor & 0xFF;
        final int endAlpha = endColor >>> 24;
        final int endRed = endColor >> 16 & 0xFF;
        final int endGreen = endColor >> 8 & 0xFF;
        final int endBlue = endColor & 0xFF;
        final int alphaDelta = endAlpha - startAlpha << 16;
        final int redDelta = endRed - startRed << 16;
        final int greenDelta = endGreen - startGreen << 16;
        final int blueDelta = endBlue - startBlue << 16;
        // The deltas are divided by 69 so that row 69, the last, lands on endColor.
        final int alphaStep = alphaDelta / (height - 1);
        final int redStep = redDelta / (height - 1);
        final int greenStep = greenDelta / (height - 1);
        final int blueStep = blueDelta / (height - 1);
        int accumulatedAlpha = startAlpha << 16;
        int accumulatedRed = startRed << 16;
        int accumulatedGreen = startGreen << 16;
        int accumulatedBlue = startBlue << 16;
        int rampRow = 0;
        while (rampRow < height) {
            int strip = blockWidth;
            // Each row is first filled with the current colour, which is then advanced, so row 0
            // is exactly startColor.
            while (--strip >= 0) {
                stripRgb[cursor++] = startColor;
            }
            accumulatedAlpha += alphaStep;
            accumulatedRed += redStep;
            accumulatedGreen += greenStep;
            accumulatedBlue += blueStep;
            // Packs the 16.16 channels back into ARGB. Example: accumulatedRed 200 << 16 masked
            // with 0xFF0000 stays 200 in the red byte.
            startColor = ((accumulatedAlpha << 8 & 0xFF000000) | (accumulatedRed & 0xFF0000) | (accumulatedGreen >> 8 & 0xFF00) | (accumulatedBlue >> 16 & 0xFF));
            ++rampRow;
        }
        // Example: width 250 and blockWidth 100 draw tiles 100, 100 and 50 wide; the last tile is
        // cut to the remaining width.
        for (int drawnWidth = width; drawnWidth > 0; x += blockWidth) {
            drawRgbImage(screenGraphics, stripRgb, 0, blockWidth, x, y, (blockWidth < drawnWidth) ? blockWidth : drawnWidth, height, true);
            drawnWidth -= blockWidth;
        }
    }

    /**
     * Passes straight through to Canvas.addCommand.
     */
    public final void addCommand(final Command c) {
        super.addCommand(c);
    }

    protected final void pointerReleased(final int x, final int y) {
    }

    protected final void pointerPressed(final int x, final int y) {
    }

    protected final void pointerDragged(final int x, final int y) {
    }
}
