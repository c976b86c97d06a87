/*
 * Draws palette-indexed images on a MIDP Canvas through one effect chosen by the static
 * effectFlags bits: scaling with optional alpha, rotation about the centre, or a whole-image
 * pixel, alpha, vignette or transparency pass. The parameters for each effect come from
 * effectParams, indexed by that effect. Each path expands byte indices into ARGB ints through the
 * palette, using buffers obtained from Sprite2, and hands rows to drawRgb. drawWithEffects also
 * records source and output sizes in static fields for callers to read after it returns. The file
 * also fills solid colour gradients line by line and builds 35-row ARGB gradient bands in
 * Sprite2's shared buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
    extends Canvas
    implements Runnable, HudOffsets, BaseMetrics
{
    public static GameMidlet midlet;
    /**
     * Units per full turn: the rotation path adds 90 * ANGLE_STEPS / 360 to turn an angle by a
     * quarter.
     */
    static final int ANGLE_STEPS;
    /**
     * Subtracted from the rotation angle before calling sine, so that sinA and cosA come from the
     * same function.
     */
    static final int ANGLE_PHASE;
    /**
     * Bit set that picks the effect. 0x2000 is scaling, 0x10000 is rotation (only while 0x20000 is
     * clear), 0x1000, 0x200 and 0x400 are pixel passes, and 0x4000 is the transparency fill. Any
     * of 0x5600 makes the pixels pre-transformed first.
     */
    static int effectFlags;
    /**
     * One parameter row per effect, read as [13] scaling, [16] rotation, [12], [9], [10] and [14].
     * Index 0 is the mode: 1 forces blending off, 2 forces it on, and any other value defers to
     * the caller's blendAlpha.
     */
    static int[][] effectParams;
    static boolean mirrored;
    /**
     * Source width and height after any transform bit 4 swap, set on each drawWithEffects call.
     */
    static int srcWidth;
    static int srcHeight;
    /**
     * Output size of the last drawWithEffects call. For scaling it is the unclipped scaled size,
     * for rotation the rotated bounds, and otherwise the source size.
     */
    static int dstWidth;
    static int dstHeight;

    // Draws an indexed image through the effect selected by effectFlags
    static final int[] drawWithEffects(Graphics g, byte[] pixels, int[] palette, int x, int y, int width, int height,
            int transform, boolean keyed, boolean blendAlpha, boolean option) {
        mirrored = keyed;
        srcWidth = width;
        srcHeight = height;
        dstWidth = width;
        dstHeight = height;
        // The pixel passes under 0x5600 take no transform argument, so the transform is baked into
        // the pixels here, and the buffer below is sized to the possibly swapped dimensions.
        if ((effectFlags & 0x5600) != 0) {
            if ((transform & 4) != 0) {
                // transform bit 4 swaps width and height
                srcWidth = height;
                srcHeight = width;
                width = srcWidth;
                height = srcHeight;
            }
            pixels = Sprite2.transformPixels(pixels, width, height, transform, null);
        }
        // Holds width * height ARGB ints for the paths that expand the whole image.
        int[] buffer = Sprite2.sizedBuffer(null, width, height);
        if ((effectFlags & 0x2000) != 0) {
            // scaled drawing, clipped to the graphics clip and drawn in row chunks
            int mode = effectParams[13][0];
            // Mode 1 means no blending, mode 2 means blending, and any other value keeps the
            // blendAlpha argument.
            boolean blend = mode == 1 ? false : mode == 2 ? true : blendAlpha;
            // Scale factors are percentages, so 100 leaves a side unchanged.
            int scaleX = scaleWidthPercent();
            int scaleY = scaleHeightPercent();
            // A negative alpha selects the opaque path below. Zero or more selects one of the
            // three alpha paths.
            int alpha = effectParams[13][2];
            int draw = 1;
            int flip = transform;
            int[] out = buffer;
            byte[] src = pixels;
            int offset = 0;
            // The horizontal mirror (bit 1) is cheap to do while sampling, so only the other bits
            // are pre-transformed. If bit 4 is set, every bit is pre-transformed and no mirror is
            // left for sampling.
            int pending = flip & ~1;
            if ((flip & 4) != 0) {
                pending = flip;
                flip = 0;
            }
            if (pending != 0) {
                if ((pending & 4) != 0) {
                    srcWidth = height;
                    srcHeight = width;
                    width = srcWidth;
                    height = srcHeight;
                }
                src = Sprite2.transformPixels(src, width, height, pending, null);
                out = Sprite2.sizedBuffer(null, width, height);
            }
            // Each side is rounded up. For example, width 7 at 50% gives 350 / 100 = 3 with
            // remainder 50, so 4 columns.
            int scaledW = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int scaledH = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            dstWidth = scaledW;
            dstHeight = scaledH;
            if (scaledW > 0 && scaledH > 0) {
                // source steps in 24.8 fixed point
                int stepX = (width << 8) / scaledW;
                int stepY = (height << 8) / scaledH;
                int clipX = clipLeft(g, false);
                int clipY = clipTop(g, false);
                int clipW = clipWidth(g, false);
                int clipH = clipHeight(g, false);
                int fullW = scaledW;
                int startCol = 0;
                int endCol = scaledW;
                int startRow = 0;
                // Left and top clipping shrink the visible size and record how many output columns
                // or rows to skip, so sampling still starts at the right source position.
                if (x < clipX) {
                    if ((scaledW -= clipX - x) <= 0) {
                        return null;
                    }
                    startCol = clipX - x;
                    x = clipX;
                }
                if (y < clipY) {
                    if ((scaledH -= clipY - y) <= 0) {
                        return null;
                    }
                    startRow = clipY - y;
                    y = clipY;
                }
                // Right clipping also moves endCol, the exclusive last output column the opaque
                // path walks back from.
                if (x + scaledW > clipX + clipW) {
                    if ((scaledW = clipX + clipW - x) <= 0) {
                        return null;
                    }
                    endCol = startCol + scaledW;
                }
                if (y + scaledH > clipY + clipH && (scaledH = clipY + clipH - y) <= 0) {
                    return null;
                }
                int rowsPerChunk;
                // Rows are drawn in chunks that fit in out. If a single clipped row does not fit,
                // nothing is drawn.
                if ((rowsPerChunk = out.length / scaledW) <= 0) {
                    return null;
                }
                int rowsLeft = rowsPerChunk;
                int chunkY = y;
                // The opaque path writes each chunk from its last pixel backwards and passes keyed
                // as drawRgb's last argument. The alpha paths pass true.
                if (alpha < 0) {
                    // opaque: filled backwards, bottom chunk first
                    int chunkSize = rowsPerChunk * scaledW;
                    int srcX;
                    int srcStepX;
                    // Columns run from endCol - 1 down to startCol. Unmirrored, the source x falls
                    // from the right edge. Mirrored, output column c samples fullW - 1 - c, so it
                    // starts at fullW - endCol and rises.
                    if ((flip & 1) != 0) {
                        srcX = (fullW - endCol) * stepX;
                        srcStepX = stepX;
                    } else {
                        srcX = (endCol - 1) * stepX;
                        srcStepX = -stepX;
                    }
                    int chunkRows;
                    // The remainder rows form the bottom chunk, which is drawn first, so every
                    // later chunk is full. Example: 10 rows with 4 per chunk draws 2 rows at y +
                    // 8, then 4 at y + 4, then 4 at y.
                    if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                        chunkRows = rowsPerChunk;
                    }
                    int drawRows = chunkRows;
                    int index = chunkRows * scaledW;
                    int drawY = y + scaledH - chunkRows;
                    int row = scaledH;
                    // The pre-decrement inside the loop makes the first sampled row scaledH +
                    // startRow - 1.
                    int srcY = (scaledH + startRow) * stepY;
                    while (--row >= 0) {
                        // The row offset is shifted left by 8 so that it adds to srcX's fraction
                        // bits, and the sum is shifted right by 8 when indexing.
                        int srcIndex = (((srcY -= stepY) >> 8) * width << 8) + srcX;
                        int col = endCol;
                        while (--col >= startCol) {
                            index--;
                            out[index] = palette[src[srcIndex >> 8] & 0xff];
                            srcIndex += srcStepX;
                        }
                        // After a chunk is drawn, later chunks are full, so writing restarts at
                        // the end of a full chunk and moves up by rowsPerChunk.
                        if (--chunkRows == 0) {
                            if (draw != 0) {
                                drawRgb(g, out, 0, scaledW, x, drawY, scaledW, drawRows, keyed);
                            }
                            drawRows = rowsPerChunk;
                            drawY -= rowsPerChunk;
                            chunkRows = rowsPerChunk;
                            index = chunkSize;
                        }
                    }
                } else {
                    int srcX0;
                    int srcStepX;
                    // The alpha paths write forwards from startCol. When mirrored, the first
                    // visible column samples fullW - startCol - 1 and steps left.
                    if ((flip & 1) != 0) {
                        srcX0 = (fullW - startCol - 1) * stepX;
                        srcStepX = -stepX;
                    } else {
                        srcX0 = startCol * stepX;
                        srcStepX = stepX;
                    }
                    if (!blend && !keyed) {
                        // fixed alpha over every pixel
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startRow * stepY;
                        while (row < scaledH) {
                            int rowBase = (srcY >> 8) * width;
                            int col = 0;
                            int srcX = srcX0;
                            while (col < scaledW) {
                                out[offset++] = alphaBits | palette[src[rowBase + (srcX >> 8)] & 0xff] & 0xffffff;
                                col++;
                                srcX += srcStepX;
                            }
                            if (--rowsLeft == 0) {
                                if (draw != 0) {
                                    drawRgb(g, out, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                                }
                                chunkY += rowsPerChunk;
                                rowsLeft = rowsPerChunk;
                                offset = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else if (!blend && keyed) {
                        // fixed alpha, magenta and black become transparent
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startRow * stepY;
                        while (row < scaledH) {
                            int rowBase = (srcY >> 8) * width;
                            int col = 0;
                            int srcX = srcX0;
                            while (col < scaledW) {
                                int color;
                                // Pure magenta and black become 0 (fully transparent), and every
                                // other colour takes the fixed alpha.
                                if ((color = palette[src[rowBase + (srcX >> 8)] & 0xff] & 0xffffff) != 0xFF00FF && color != 0) {
                                    out[offset++] = alphaBits | color;
                                } else {
                                    out[offset++] = 0;
                                }
                                col++;
                                srcX += srcStepX;
                            }
                            if (--rowsLeft == 0) {
                                if (draw != 0) {
                                    drawRgb(g, out, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                                }
                                chunkY += rowsPerChunk;
                                rowsLeft = rowsPerChunk;
                                offset = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else {
                        // palette alpha scaled by the effect alpha
                        int row = 0;
                        int srcY = startRow * stepY;
                        while (row < scaledH) {
                            int rowBase = (srcY >> 8) * width;
                            int col = 0;
                            int srcX = srcX0;
                            while (col < scaledW) {
                                int srcIndex = rowBase + (srcX >> 8);
                                int pixelAlpha = palette[src[srcIndex] & 0xff] >>> 24;
                                // The palette's own alpha is scaled by the effect alpha out of
                                // 256. For example, 255 * 128 >> 8 = 127.
                                int scaledAlpha = pixelAlpha * alpha >> 8;
                                int alphaBits = (scaledAlpha & 0xff) << 24;
                                out[offset++] = alphaBits | palette[src[srcIndex] & 0xff] & 0xffffff;
                                col++;
                                srcX += srcStepX;
                            }
                            if (--rowsLeft == 0) {
                                if (draw != 0) {
                                    drawRgb(g, out, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                                }
                                chunkY += rowsPerChunk;
                                rowsLeft = rowsPerChunk;
                                offset = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    }
                    // Draws the last partial chunk. rowsPerChunk - rowsLeft is the number of rows
                    // written since the last flush.
                    if (draw != 0 && rowsLeft != rowsPerChunk) {
                        drawRgb(g, out, 0, scaledW, x, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
                    }
                }
                // draw is set to 1 here, so pixels are drawn and null is returned. out is returned
                // only when draw is zero.
                if (draw != 0) {
                    return null;
                }
                return out;
            }
            return null;
        }
        // Setting bit 0x20000 turns off rotation and every later pass, so the method returns null
        // for it.
        if ((effectFlags & 0x20000) == 0) {
            if ((effectFlags & 0x10000) != 0) {
                // rotation around the image centre
                int angle = effectParams[16][0];
                int draw = 1;
                int flip = transform;
                byte[] src = pixels;
                int[] out = buffer;
                // A transform bit 4 becomes an extra quarter turn, and any remaining bits are
                // baked into the pixels.
                if ((flip & 4) != 0) {
                    flip &= ~4;
                    angle += 90 * ANGLE_STEPS / 360;
                }
                if (flip != 0) {
                    src = Sprite2.transformPixels(src, width, height, flip, null);
                    out = Sprite2.sizedBuffer(null, width, height);
                }
                // sine supplies both factors. They are used as values with 8 fraction bits, as the
                // later rounding shift shows.
                int cosA = sine(ANGLE_PHASE - angle);
                int sinA = sine(angle);
                // rotatedSize writes the rotated output width and height into
                // Sprite2.rotatedBounds[0] and [1].
                rotatedSize(cosA, sinA, width, height, Sprite2.rotatedBounds);
                int outW = Sprite2.rotatedBounds[0];
                int outH = Sprite2.rotatedBounds[1];
                int halfW = outW >> 1;
                int halfH = outH >> 1;
                // The source is centred in the larger output. centerX and centerY are the output
                // centre expressed in source coordinates.
                int padX = outW - width >> 1;
                int padY = outH - height >> 1;
                int rowStartX = halfH * cosA;
                int rowStartY = -halfH * sinA;
                int colCos = halfW * cosA;
                int colSin = halfW * sinA;
                int centerX = halfW - padX;
                int centerY = halfH - padY;
                int u0 = -colSin;
                int v0 = -colCos;
                // Each output pixel's offset from the output centre is rotated back into source
                // space. Adding 128 before the shift by 8 rounds to the nearest source pixel.
                // Output is visited column by column, so index steps by outW.
                for (int col = 0; col < outW; col++) {
                    int u = u0 - rowStartX;
                    int v = rowStartY - v0;
                    int index = col;
                    for (int row = 0; row < outH; row++) {
                        int srcX = centerX + (u + 128 >> 8);
                        int srcY = centerY + (v + 128 >> 8);
                        u += cosA;
                        v += sinA;
                        // Output pixels whose source falls outside the image are left as 0, which
                        // is transparent.
                        if (srcX >= 0 && srcY >= 0 && srcX < width && srcY < height) {
                            out[index] = palette[src[srcY * width + srcX] & 0xff];
                        } else {
                            out[index] = 0;
                        }
                        index += outW;
                    }
                    u0 += sinA;
                    v0 += cosA;
                }
                dstWidth = outW;
                dstHeight = outH;
                if (draw != 0) {
                    drawRgb(g, out, 0, outW, x, y, outW, outH, true);
                }
                if (draw != 0) {
                    return null;
                }
                return out;
            }
            if ((effectFlags & 0x1000) != 0) {
                int mode = effectParams[12][0];
                boolean blend = mode == 1 ? false : mode == 2 ? true : blendAlpha;
                int level = effectParams[12][1];
                // These passes expand the whole image through the palette first, then work on
                // width * height ints in buffer.
                return applyPixelEffect(remapPixels(pixels, palette, buffer), buffer, width * height, level, keyed, blend);
            }
            if ((effectFlags & 0x200) != 0) {
                int mode = effectParams[9][0];
                boolean blend = mode == 1 ? false : mode == 2 ? true : blendAlpha;
                // Row 9 gives the first value at index 1 and the second at index 2, and they are
                // passed in the order second, first.
                int second = effectParams[9][2];
                int first = effectParams[9][1];
                return applyAlpha(remapPixels(pixels, palette, buffer), buffer, width * height, second, first, keyed, blend);
            }
            if ((effectFlags & 0x400) != 0) {
                int mode = effectParams[10][0];
                boolean blend = mode == 1 ? false : mode == 2 ? true : blendAlpha;
                return applyVignette(g, remapPixels(pixels, palette, buffer), buffer, x, y, width, height, blend);
            }
            // The transparency fill runs only when none of bits 0x20 to 0x100 is set.
            if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0
                    && (effectFlags & 0x4000) != 0) {
                int mode = effectParams[14][0];
                return fillTransparent(remapPixels(pixels, palette, buffer), buffer, width * height, mode);
            }
        }
        return null;
    }

    /**
     * Fills the array Sprite2.sharedBuffer returns for out with each byte's palette colour, read
     * as unsigned 0 to 255. It fills from the last index down and needs that array to hold at
     * least pixels.length ints.
     */
    private static final int[] remapPixels(byte[] pixels, int[] palette, int[] out) {
        int[] buf = Sprite2.sharedBuffer(out);
        int len = pixels.length;

        while (--len >= 0) {
            buf[len] = palette[pixels[len] & 0xFF];
        }

        return buf;
    }

    /**
     * Fills a w by h rectangle with one line per column or row, interpolating an RGB colour from
     * color1 to color2. Directions 4 and 8 step through columns and 32 and 16 through rows, and
     * any other value draws nothing.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction) {
        int blue = (color1 >> 16) & 0xFF;
        int green = (color1 >> 8) & 0xFF;
        int red = color1 & 0xFF;
        int blue2 = (color2 >> 16) & 0xFF;
        int green2 = (color2 >> 8) & 0xFF;
        int red2 = color2 & 0xFF;
        int db = blue2 - blue;
        int dg = green2 - green;
        int dr = red2 - red;
        // Despite the variable names, the three accumulators carry bits 16-23, 8-15 and 0-7 of the
        // colour, each written back to the same position, and west is the rightmost column.
        int west = x + w - 1;
        int lastRow = y + h - 1;
        int color = blue << 16;
        int colorG = green << 16;
        int colorB = red << 16;

        // compute step values (16.16 fixed-point)
        if (direction == 4) {
            // There are n = w - 1 steps, so the far column gets exactly color2. w must be at least
            // 2, otherwise n is zero and the division throws ArithmeticException. Example: channel
            // 0 to 255 over w = 256 steps by 65536, exactly 1 per column.
            int n = west - x;
            int sb = (db << 16) / n;
            int sg = (dg << 16) / n;
            int sr = (dr << 16) / n;

            // Direction 4 starts color1 at the right edge and moves left.
            int col = west;
            while (col >= x) { // draw each pixel column
                int cb = colorB >> 16;
                int cg = colorG >> 16;
                int cr = color >> 16;
                int hex = (cr << 16) | (cg << 8) | cb;
                g.setColor(hex);
                drawLine(g, col, y, col, lastRow);
                color += sb;
                colorG += sg;
                colorB += sr;
                col--;
            }
        } else if (direction == 8) { // columns from left to right
            // Direction 8 starts color1 at the left edge.
            int n = west - x;
            int sb = (db << 16) / n;
            int sg = (dg << 16) / n;
            int sr = (dr << 16) / n;

            int col = x;
            while (col <= west) {
                // convert fixed-point to rgb, build hex and fill column
                int cb = colorB >> 16;
                int cg = colorG >> 16;
                int cr = color >> 16;
                int hex = (cr << 16) | (cg << 8) | cb;
                g.setColor(hex);
                drawLine(g, col, y, col, lastRow);
                color += sb;
                colorG += sg;
                colorB += sr;
                col++;
            }
        } else if (direction == 32) { // interpolate in direction 32 (vertical fill)
            // Rows use n = h - 1 steps, so h must be at least 2. Direction 32 starts color1 at the
            // top.
            int n = lastRow - y;
            int sb = (db << 16) / n;
            int sg = (dg << 16) / n;
            int sr = (dr << 16) / n;

            int row = y;
            while (row <= lastRow) {
                int cb = colorB >> 16;
                int cg = colorG >> 16;
                int cr = color >> 16;
                int hex = (cr << 16) | (cg << 8) | cb;
                g.setColor(hex);
                drawLine(g, x, row, west, row);
                color += sb;
                colorG += sg;
                colorB += sr;
                row++;
            }
        } else if (direction == 16) {
            // Direction 16 starts color1 at the bottom row and moves up.
            int n = lastRow - y;
            int sb = (db << 16) / n;
            int sg = (dg << 16) / n;
            int sr = (dr << 16) / n;

            int row = lastRow;
            while (row >= y) { // fill rows from bottom to top
                int cb = colorB >> 16;
                int cg = colorG >> 16;
                int cr = color >> 16;
                int hex = (cr << 16) | (cg << 8) | cb;
                g.setColor(hex);
                drawLine(g, x, row, west, row);
                color += sb;
                colorG += sg;
                colorB += sr;
                row--;
            }
        }
    }

    // Draws a 35-row vertical ARGB gradient, in horizontal chunks of the shared buffer
    private static void drawGradientBands(int x, int y, int w, int h, int bottomColor, int topColor, int length) {
        // The top row gets topColor and row 34 reaches bottomColor. The bands go to screenGraphics
        // rather than a passed Graphics.
        int _rem = w;
        int _bc = topColor;
        int _bh = bottomColor;
        int _cc = _bc;
        int _rows = 35;
        int[] _bb = Sprite2.sharedBuffer((int[]) null);
        // Band width is the smaller of w and the buffer length divided by 35, so that 35 rows of
        // it fit in the buffer.
        int _bh2 = w < _bb.length / _rows ? w : _bb.length / _rows;
        int _a2 = _bc >>> 24, _r2 = _bc >> 16 & 0xFF, _g2 = _bc >> 8 & 0xFF, _b2 = _bc & 0xFF;
        int _fa = _bh >>> 24, _fr = _bh >> 16 & 0xFF, _fg = _bh >> 8 & 0xFF, _fb = _bh & 0xFF;
        // Per-row ARGB steps in 16.16 fixed point over 34 intervals. Subtraction binds tighter
        // than the shift, so the difference is shifted.
        int _da = (_fa - _a2 << 16) / (_rows - 1);
        int _dr = (_fr - _r2 << 16) / (_rows - 1);
        int _dg = (_fg - _g2 << 16) / (_rows - 1);
        int _db = (_fb - _b2 << 16) / (_rows - 1);
        int _ca = _a2 << 16, _cr2 = _r2 << 16, _cg2 = _g2 << 16, _cb2 = _b2 << 16;
        int _bi = 0;
        for (int _s = 0; _s < _rows; ++_s) {
            int _bi2 = _bh2;
            while (--_bi2 >= 0) {
                _bb[_bi++] = _cc;
            }
            _ca += _da;
            _cr2 += _dr;
            _cg2 += _dg;
            _cb2 += _db;
            // Each channel's integer part is moved into its ARGB byte. Alpha sits at bit 16 and is
            // shifted left by 8, while green and blue are shifted right.
            _cc = _ca << 8 & 0xFF000000 | _cr2 & 0xFF0000 | _cg2 >> 8 & 0xFF00 | _cb2 >> 16 & 0xFF;
        }
        // Draws the band left to right. Example: a 7000-int buffer gives 200-pixel bands, so w =
        // 450 draws 200, 200 and 50 columns.
        for (; _rem > 0; _rem -= _bh2) {
            int _s2 = _bh2 < _rem ? _bh2 : _rem;
            // The scan length stays the full band width even for a narrower last piece, so each of
            // the 35 rows still starts at the right offset.
            renderEffect(screenGraphics, _bb, 0, _bh2, x, y, _s2, _rows, true, true, 0, -1, true);
            x += _bh2;
        }
    }

    public static boolean paused;
    /**
     * The Graphics that drawGradientBands draws into.
     */
    public static Graphics screenGraphics      = null;
    private static Graphics backBuffer        = null;
    private static int[][] grid;
    private static boolean soundEnabled;
    private static int cursorX2;
    private static long startTime;

    private static Sprite[] sprites2;

    public final void addCommand(Command c) {
        super.addCommand(c);
    }

    private static final void setCursorX(int x) {
        // x | 0 leaves the value unchanged, so cursorX2 simply takes x.
        cursorX2 = x | 0;
    }

}
