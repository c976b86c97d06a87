/*
 * Applies software pixel effects to ARGB sprite data: scaling, rotation, alpha, a gray made from
 * the red channel, a shine band and a solid color fill. Bits in effectFlags choose the effects,
 * and each effect reads its parameters from the customDrawInfo row whose index equals its bit
 * number; resetEffect refills those rows with defaults. applyEffects is the entry point: it folds
 * transform flags into the pixels where needed and applies at most one effect in a fixed priority
 * order. It then either draws through renderEffect or returns the filled buffer. The helpers share
 * hasAlpha and the effect and output size fields, which applyEffects resets at the start of each
 * call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All effect state is static, so one set of flags and parameters is shared by every caller of
 * these methods.
 */
public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController menuController;
    private static int[][] dataTable;
    public static boolean enabled;
    private static boolean ready;
    private static Layer[] layers;
    private static String message;
    private static long timestamp;
    private static Graphics bufferGraphics = null;
    /**
     * FULL_ANGLE is the count of angle units in one turn, used to turn 90 degrees into units in
     * applyEffects; QUARTER_ANGLE minus an angle is passed to sin to obtain the cosine.
     */
    static final int FULL_ANGLE;
    static final int QUARTER_ANGLE;
    private static int[][] rowTable;
    /**
     * Bit n enables the effect whose parameters live in customDrawInfo[n]: 9 grayscale, 10 shine,
     * 12 alpha, 13 scaling, 14 color fill, 16 rotation; bit 17 suppresses every effect except
     * scaling.
     */
    static int effectFlags;
    /**
     * Parameter rows indexed by effect bit; column 0 of rows 9, 10, 12 and 13 is a mode where 1
     * forces partial-alpha handling off, 2 forces it on, and any other value, such as the default
     * -1, defers to the caller's fullA.
     */
    static int[][] customDrawInfo;
    /**
     * Reset to zeroA by applyEffects, then set to true by the alpha, typed grayscale and shine
     * helpers, and by a translucent color fill.
     */
    static boolean hasAlpha;
    /**
     * Source size after any up-front transform, swapped against srcW and srcH when bit 4 of the
     * transform flags is applied.
     */
    static int effectWidth;
    static int effectHeight;
    /**
     * Size of the produced image: the scaled size before clipping, the rotated bounding box, or
     * the possibly transformed source size for the other effects.
     */
    static int outputWidth;
    static int outputHeight;
    /**
     * Copy of bits 0 to 4 as they are set by enableEffect.
     */
    private static int baseEffects;

    /**
     * Outlines the rectangle with corners (oX, oY) and (oX + wd, oY + ht); the top byte of color
     * is split off as the alpha given for both ends of each line, and only the low 24 bits go in
     * as the color.
     */
    static void drawBorder(Graphics g, int oX, int oY, int wd, int ht, int color) {
        int a = color >>> 24;
        color &= 0xffffff;
        drawAlphaLine(g, oX + 1, oY, oX + wd, oY, color, a, a);
        drawAlphaLine(g, oX, oY, oX, oY + ht, color, a, a);
        drawAlphaLine(g, oX + wd, oY + ht, oX + wd, oY, color, a, a);
        drawAlphaLine(g, oX + wd + 1, oY + ht, oX, oY + ht, color, a, a);
    }

    /**
     * Grays pixels by copying the red channel into green and blue, writing into rgb. With type 0
     * or above, type becomes the output alpha, or it scales the source alpha when fullA is set.
     */
    private static final int[] applyGrayscale(int pixels[], int rgb[], int len, int a, int type, boolean zeroA, boolean fullA) {
        int j = len;
        // Negative type keeps each pixel's alpha and red; a of 255 or more returns pixels itself
        // and leaves rgb untouched.
        if (type < 0) {
            // a of 0 or less gives pure red-based gray.
            if (a <= 0) {
                for (; j != 0;) {
                    int v = pixels[--j];
                    int y = (v >> 16 & 0xff) & 0xff;
                    rgb[j] = v & 0xffff0000 | (y << 8) | y;
                }

            } else if (a < 255) {
                // Green and blue each move from red back toward their own value by a/256: green
                // 200, red 100 and a 128 give (100 * 128 >> 8) + 100 = 150.
                for (; j != 0;) {
                    int v = pixels[--j];
                    int y = (v >> 16 & 0xff) & 0xff;
                    rgb[j]  = v & 0xffff0000;
                    rgb[j] |=  (((((v >> 8 & 0xff) & 0xff) - y) * a >> 8) + y & 0xff) << 8;
                    rgb[j] |=  (((( v & 0xff)        & 0xff) - y) * a >> 8) + y & 0xff;
                }
            } else
                return pixels;
        } else {
            hasAlpha = true;
            if (fullA) {
                for (; j != 0;) {
                    int y, v = pixels[--j];
                    y = (v >> 16 & 0xff) & 0xff;
                    int alpha = pixels[j] >>> 24;
                    // Source alpha 200 with type 128 gives 200 * 128 >> 8 = 100.
                    alpha = ((alpha * type >> 8) & 0xff);
                    rgb[j] = (alpha << 24) | (y << 16)
                                           | (y << 8)
                                           | y;
                }
            }
            else if (zeroA) {
                int alphaMask = (type << 24);
                for (; j != 0;) {
                    int v = pixels[--j];
                    // A pixel whose red and blue bytes are both 0xff, whatever its green, counts
                    // as the transparent key and is cleared to 0.
                    if ((v & 0xff00ff) != 0xff00ff) {
                        int y = (v >> 16 & 0xff) & 0xff;
                        rgb[j] = alphaMask | (y << 16)
                                           | (y << 8)
                                           | y;
                    }
                    else
                        rgb[j] = 0;
                    
                }
            }
            else {
                // Every pixel, including fully transparent ones, gets alpha type.
                int alphaMask = (type << 24);
                for (; j != 0;) {
                    int v = pixels[--j];
                    int y = (v >> 16 & 0xff) & 0xff;
                    rgb[j] = alphaMask | (y << 16)
                                       | (y << 8)
                                       | y;
                }
            }
        }
        return rgb;
    }

    /**
     * Sets or scales alpha by a, clamped to 0..255. fullA scales the existing alpha, zeroA keeps
     * fully transparent pixels at 0, and otherwise every pixel gets alpha a.
     */
    private static final int[] applyAlpha(int pixels[], int rgb[], int len, int a, boolean zeroA, boolean fullA) {
        if (a < 0)
            a = 0;
        else if (a > 255)
            a = 255;
        a &= 0xff;
        if (fullA) {
            // Source alpha 200 with a 128 becomes 100; with a 255 an alpha of 255 becomes 255 *
            // 255 >> 8 = 254.
            for (; --len >= 0;)
                if (pixels[len] >>> 24 != 0)
                    rgb[len] = ((((pixels[len] >>> 24 & 0xff) & 0xff) * a >> 8) & 0xff) << 24 | pixels[len] & 0xffffff;
                else
                    rgb[len] = 0;
        }
        else if (zeroA) {
            int alphaMask = (a << 24);
            for (; --len >= 0;)
                if ((pixels[len] & 0xff000000) != 0)
                    rgb[len] = alphaMask | pixels[len] &  0xffffff;
                else
                    rgb[len] = 0;
        }
        else
        {
            int alphaMask = (a << 24);
            for (; --len >= 0;)
                rgb[len] = alphaMask |  pixels[len] & 0xffffff;
        }
        hasAlpha = true;
        return rgb;
    }

    /**
     * Draws the source unchanged, then fills rgb with the shine color under an alpha that peaks at
     * the band centre and falls off linearly toward both edges. The band covers only source pixels
     * that are not fully transparent. The overlay is returned, not drawn.
     */
    private static final int[] applyShine(Graphics g, int pixels[], int rgb[], int x, int y, int width, int height, boolean scaleAlpha) {
        // Row 10 holds the band start column (1), band width (2), color (3), a flag that treats
        // start as a screen x at the band centre when non-zero (4), and the alpha bit depth (5).
        int start = customDrawInfo[10][1];
        int band = customDrawInfo[10][2];
        int color = customDrawInfo[10][3] & 0xffffff;
        int shift = customDrawInfo[10][5];
        // With the default shift 8 the peak alpha is 255.
        int maxAlpha = (1 << shift) - 1;
        int j = 0;
        // Turns a screen-space centre into a left edge relative to the sprite: start 100, x 60 and
        // band 40 give 100 - 60 - 20 = 20.
        if (customDrawInfo[10][4] != 0)
            start = (start - x) - (band >> 1);
        // the source is drawn first, the shine band goes on top of it
        renderEffect(g, pixels, 0, width, x, y, width, height, true);
        // Here the band alpha replaces the pixel alpha: with band 40 and shift 8, a column 10 from
        // the centre gets 255 - (2560 - 1) / 20 = 128, and the centre gets 255 because (0 - 1) /
        // 20 truncates to 0.
        if (!scaleAlpha) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int alpha = 0;
                    // Only columns strictly inside start..start + band are lit, and band >> 1 must
                    // be non-zero as the divisor below.
                    if (col > start && col < start + band
                        && (pixels[j] & 0xff000000) != 0) {
                        int dist = col - (start + (band >> 1));
                        if (dist < 0)
                            dist = -dist;
                        alpha = maxAlpha - ((dist << shift) - 1) / (band >> 1);
                    }
                    // Pixels outside the band still carry the color, with alpha 0.
                    rgb[j] = ((alpha & 0xff) << 24) | color;
                    j++;
                }
            }
        } else {
            // With scaling, the band alpha is multiplied by the source alpha: source 255 at
            // distance 10 gives 255 * 127 >> 8 = 126.
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int alpha = 0;
                    if (col > start && col < start + band
                        && (pixels[j] & 0xff000000) != 0) {
                        int dist = col - (start + (band >> 1));
                        if (dist < 0)
                            dist = -dist;
                        alpha = maxAlpha - (dist << shift) / (band >> 1);
                    }
                    rgb[j] = ((pixels[j] >>> 24) * alpha >> 8 & 0xff) << 24 | color;
                    j++;
                }
            }
        }
        hasAlpha = true;
        return rgb;
    }

    /**
     * Replaces every pixel that has any alpha with the ARGB value mode, and copies fully
     * transparent pixels as they are.
     */
    private static final int[] applyColorFill(int pixels[], int rgb[], int len, int mode) {
        for (; --len >= 0;)
            if ((pixels[len] & 0xff000000) != 0)
                rgb[len] = mode;
            else
                rgb[len] = pixels[len];

        // Only a fill whose alpha is below 0xff marks the result translucent; otherwise hasAlpha
        // keeps the value applyEffects gave it.
        if ((mode & 0xff000000) != 0xff000000)
            hasAlpha = true;
        return rgb;
    }

    /**
     * Same red-based gray for one color: alpha and red are kept and red is copied into green and
     * blue, so 0x80c04020 becomes 0x80c0c0c0.
     */
    static final int toGray(int color) {
        int r = color >> 16 & 0xff;
        r &= 0xff;
        return color & 0xffff0000 | (r << 8) | r;
    }

    /**
     * Every effect draws through this wrapper, which hands the buffer to drawRgbSprite from index
     * 0, forwarding forceAlpha and passing fixed values for the remaining arguments.
     */
    private static final void renderEffect(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean forceAlpha) {
        drawRgbSprite(graphics, pixels, 0, scanLength, x, y, width, height, forceAlpha, true, 0, -1, true);
    }

    /**
     * Restores the default parameters of one effect row; ids without parameters return with no
     * change. Mode columns go back to -1, so the caller's fullA decides.
     */
    private static void resetEffect(int effect) {
        switch (effect) {
        case 0:
            return;

        case 1:
            return;

        case 9:
            // Type -1 with blend 0 gives full red-based gray with the source alpha kept.
            customDrawInfo[9][1] = -1;
            customDrawInfo[9][0] = -1;
            customDrawInfo[9][2] = 0;
            return;

        case 10:
            // The default band starts at column 0, is 40 wide and white, is sprite-relative and
            // uses 8-bit alpha.
            customDrawInfo[10][1] = 0;
            customDrawInfo[10][2] = 40;
            customDrawInfo[10][3] = 0xffffff;
            customDrawInfo[10][4] = 0;
            customDrawInfo[10][5] = 8;
            customDrawInfo[10][0] = -1;
            return;

        case 11:
            return;

        case 12:
            // Alpha 255 keeps nearly the source alpha under fullA; without it every pixel becomes
            // opaque.
            customDrawInfo[12][1] = 255;
            customDrawInfo[12][0] = -1;
            return;

        case 13:
            // 100 percent on both axes and alpha -1, which selects the bottom-up path that copies
            // source pixels unchanged.
            customDrawInfo[13][1] = 100;
            customDrawInfo[13][2] = -1;
            customDrawInfo[13][0] = -1;
            customDrawInfo[13][3] = 100;
            customDrawInfo[13][4] = 100;
            return;

        case 14:
            // Opaque black fill.
            customDrawInfo[14][0] = 0xff000000;
            break;

        case 16:
            customDrawInfo[16][0] = 0;
            return;

        case 17:
            return;

        default:
            break;
        }
    }

    /**
     * Sets bit i of effectFlags; bits 0 to 4 are also recorded in baseEffects.
     */
    static final void enableEffect(int i, boolean flag) {
        effectFlags |= 1 << i;
        if (((1 << i) & 0x1f) != 0)
            baseEffects |= 1 << i;
    }

    /**
     * Clears only bit 13 (0x2000), which turns off scaling while other effects stay enabled.
     */
    static final void disableScaling(int i, boolean flag) {
        effectFlags &= 0xffffdfff;
    }

    /**
     * Column 1 is a uniform percentage that wins whenever it differs from 100; at 100 the per-axis
     * value in column 3 (X) or column 4 (Y) applies.
     */
    static final int getSizeX() {
        if (customDrawInfo[13][1] != 100)
            return customDrawInfo[13][1];
        else
            return customDrawInfo[13][3];
    }

    static final int getSizeY() {
        if (customDrawInfo[13][1] != 100)
            return customDrawInfo[13][1];
        else
            return customDrawInfo[13][4];
    }


    /**
     * Writes the same percentage to all three columns, so getSizeX and getSizeY both return sX.
     */
    static final void setScale(int sX) {
        customDrawInfo[13][1] = sX;
        customDrawInfo[13][3] = sX;
        customDrawInfo[13][4] = sX;
    }

    // rotates (x, y) with 8.8 fixed-point cosine and sine
    static final void rotatePoint(int cos, int sin, int x, int y, int[] out) {
        // Adding 128 before the shift rounds to the nearest integer instead of flooring.
        out[0] = x * sin - y * cos + 128 >> 8;
        out[1] = y * sin + x * cos + 128 >> 8;
    }

    /**
     * Rotates three corners of a width by height box about the fourth corner, (0, 0), and takes
     * the larger span of the two diagonals on each axis as the bounding size. Corners are read out
     * of Sprite.pointBuffer before out is written, so out may be that same array.
     */
    static final void rotatedBounds(int cos, int sin, int width, int height, int[] out) {
        rotatePoint(cos, sin, 0, height, Sprite.pointBuffer);
        int x1 = Sprite.pointBuffer[0];
        int y1 = Sprite.pointBuffer[1];
        rotatePoint(cos, sin, width, height, Sprite.pointBuffer);
        int x2 = Sprite.pointBuffer[0];
        int y2 = Sprite.pointBuffer[1];
        rotatePoint(cos, sin, width, 0, Sprite.pointBuffer);
        int x3 = Sprite.pointBuffer[0];
        int y3 = Sprite.pointBuffer[1];
        out[0] = Math.max(Math.abs(x2), Math.abs(x3 - x1));
        out[1] = Math.max(Math.abs(y2), Math.abs(y3 - y1));
    }


    /**
     * Applies the first enabled effect to a srcW by srcH ARGB image, checking scaling first and
     * then, while bit 17 is clear, rotation, alpha, grayscale, shine and color fill. Scaling and
     * rotation draw at (x, y) and return null when draw is true; the other effects return their
     * buffer without drawing it. Null also means nothing was visible or no effect matched.
     */
    static final int[] applyEffects(Graphics g, int pixels[], int x, int y, int srcW, int srcH, int transformFlags, boolean zeroA, boolean fullA, boolean draw)
    {
        // Per-call outputs are reset first so sizes from an earlier call never carry over.
        hasAlpha = zeroA;
        effectWidth = srcW;
        effectHeight = srcH;
        outputWidth = srcW;
        outputHeight = srcH;
        // 0x5600 covers grayscale, shine, alpha and color fill, whose helpers take no transform
        // flags, so the transform is applied to the pixels up front, sizes swap for bit 4, and the
        // flags are cleared.
        if((effectFlags & 0x5600) != 0)
        {
            if((transformFlags & 4) != 0)
            {
                effectWidth = srcH;
                effectHeight = srcW;
                srcW = effectWidth;
                srcH = effectHeight;
            }
            pixels = Sprite.transform(pixels, srcW, srcH, transformFlags, null);
            outputWidth = srcW;
            outputHeight = srcH;
            transformFlags = 0;
        }

        // rgb is the working output buffer; the scaling path renders through it in chunks of whole
        // rows.
        int rgb[] = Sprite.getBuffer(pixels, srcW, srcH);
        // scaling
        if((effectFlags & 0x2000) != 0)
        {
            // Scaling percentages come from getSizeX and getSizeY, and column 2 is a target alpha,
            // or negative to copy pixels as they are.
            int mode = customDrawInfo[13][0];
            boolean full = mode == 1 ? false : mode == 2 ? true : fullA;
            int sX = getSizeX();
            int sY = getSizeY();
            int alpha = customDrawInfo[13][2];
            int offset = 0;
            // Bit 1 is normally handled while sampling by walking columns in reverse; with bit 4
            // set, every flag including bit 1 is applied to the pixels first and transformFlags is
            // cleared so sampling does not mirror again.
            int flipFlags = transformFlags & ~1;
            if((transformFlags & 4) != 0)
            {
                flipFlags = transformFlags;
                transformFlags = 0;
            }
            if(flipFlags != 0)
            {
                if((flipFlags & 4) != 0)
                {
                    effectWidth = srcH;
                    effectHeight = srcW;
                    srcW = effectWidth;
                    srcH = effectHeight;
                }
                pixels = Sprite.transform(pixels, srcW, srcH, flipFlags, null);
                rgb = Sprite.getBuffer(pixels, srcW, srcH);
            }
            // Sizes round up: srcW 7 at 50 percent gives 350 / 100 = 3, plus 1 for the remainder,
            // so 4; srcW 30 at 150 percent gives exactly 45.
            int dstW = srcW * sX / 100 + (srcW * sX % 100 != 0 ? 1 : 0);
            int dstH = srcH * sY / 100 + (srcH * sY % 100 != 0 ? 1 : 0);
            // Output size is recorded before clipping shrinks dstW and dstH.
            outputWidth = dstW;
            outputHeight = dstH;
            if(dstW > 0 && dstH > 0)
            {
                // Source step per destination pixel in 8.8 fixed point: 30 source pixels over 45
                // destination pixels give 7680 / 45 = 170, about 0.66.
                int stepX = (srcW << 8) / dstW;
                int stepY = (srcH << 8) / dstH;
                int clipX = getClipX(g, false);
                int clipY = getClipY(g, false);
                int clipW = getClipWidth(g, false);
                int clipH = getClipHeight(g, false);
                // fullW keeps the unclipped width so mirrored sampling can count from the right
                // edge of the full image; startCol, endCol and startRow mark the visible part.
                int fullW = dstW;
                int startCol = 0;
                int endCol = dstW;
                int startRow = 0;
                // Each clipped edge shrinks the visible area; once nothing remains the call
                // returns null without drawing.
                if(x < clipX)
                {
                    if((dstW -= clipX - x) <= 0)
                        return null;
                    startCol = clipX - x;
                    x = clipX;
                }
                if(y < clipY)
                {
                    if((dstH -= clipY - y) <= 0)
                        return null;
                    startRow = clipY - y;
                    y = clipY;
                }
                if(x + dstW > clipX + clipW)
                {
                    if((dstW = clipX + clipW - x) <= 0)
                        return null;
                    endCol = startCol + dstW;
                }
                if(y + dstH > clipY + clipH && (dstH = clipY + clipH - y) <= 0)
                    return null;
                // The buffer holds this many whole destination rows, so drawing happens in chunks:
                // 1000 entries and dstW 45 give 22 rows per chunk. A row wider than the buffer
                // returns null.
                int rowsPerChunk = rgb.length / dstW;
                if(rowsPerChunk <= 0)
                    return null;
                int rowsLeft = rowsPerChunk;
                int chunkY = y;
                // Negative alpha copies sampled pixels unchanged and draws with zeroA as the alpha
                // flag.
                if(alpha < 0)
                {
                    // the buffer is filled from the bottom row up
                    int chunkSize = rowsPerChunk * dstW;
                    int srcXStart;
                    int srcXStep;
                    // Columns are filled right to left: unmirrored sampling starts at the last
                    // visible column and steps back, while mirrored sampling starts at the
                    // matching column counted from the right of fullW and steps forward.
                    if((transformFlags & 1) != 0)
                    {
                        srcXStart = (fullW - endCol) * stepX;
                        srcXStep = stepX;
                    } else
                    {
                        srcXStart = (endCol - 1) * stepX;
                        srcXStep = -stepX;
                    }
                    // The bottom chunk takes the remainder rows so that later chunks are full:
                    // dstH 50 with 22 rows per chunk draws 6 rows at y + 44, then 22 at y + 22 and
                    // 22 at y.
                    int rows = dstH - dstH / rowsPerChunk * rowsPerChunk;
                    if(rows == 0)
                        rows = rowsPerChunk;
                    int chunkRows = rows;
                    int pos = rows * dstW;
                    int drawY = y + dstH - rows;
                    int row = dstH;
                    // srcY is decremented before each row, so the first row read is destination
                    // row dstH + startRow - 1.
                    int srcY = (dstH + startRow) * stepY;
                    while(--row >= 0)
                    {
                        // srcPos is the source index, row times srcW plus column, in 8.8 fixed
                        // point, so one shift by 8 at the read recovers the array index.
                        int srcPos = (((srcY -= stepY) >> 8) * srcW << 8) + srcXStart;
                        int col = endCol;
                        while(--col >= startCol)
                        {
                            pos--;
                            rgb[pos] = pixels[srcPos >> 8];
                            srcPos += srcXStep;
                        }
                        if(--rows == 0)
                        {
                            if(draw)
                                renderEffect(g, rgb, 0, dstW, x, drawY, dstW, chunkRows, zeroA);
                            chunkRows = rowsPerChunk;
                            drawY -= rowsPerChunk;
                            rows = rowsPerChunk;
                            // After a flush the next chunk is filled again from the end of the
                            // buffer.
                            pos = chunkSize;
                        }
                    }
                } else
                {
                    int srcXStart;
                    int srcXStep;
                    if((transformFlags & 1) != 0)
                    {
                        // Filling goes left to right, so mirrored sampling starts at the matching
                        // column from the right of fullW and steps backward.
                        srcXStart = (fullW - startCol - 1) * stepX;
                        srcXStep = -stepX;
                    } else
                    {
                        srcXStart = startCol * stepX;
                        srcXStep = stepX;
                    }
                    // The three variants differ only in the alpha byte: replace it with alpha,
                    // replace it but clear pixels whose color is 0xff00ff or 0, or scale the
                    // source alpha by alpha/256.
                    if(!full && !zeroA)
                    {
                        int alphaMask = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startRow * stepY;
                        while(row < dstH)
                        {
                            int rowStart = (srcY >> 8) * srcW;
                            int col = 0;
                            int srcX = srcXStart;
                            while(col < dstW)
                            {
                                rgb[offset++] = alphaMask | pixels[rowStart + (srcX >> 8)] & 0xffffff;
                                col++;
                                srcX += srcXStep;
                            }
                            // A full buffer is flushed at chunkY and filled again from index 0.
                            if(--rowsLeft == 0)
                            {
                                if(draw)
                                    renderEffect(g, rgb, 0, dstW, x, chunkY, dstW, rowsPerChunk, true);
                                chunkY += rowsPerChunk;
                                rowsLeft = rowsPerChunk;
                                offset = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else
                    if(!full && zeroA)
                    {
                        int alphaMask = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startRow * stepY;
                        while(row < dstH)
                        {
                            int rowStart = (srcY >> 8) * srcW;
                            int col = 0;
                            int srcX = srcXStart;
                            while(col < dstW)
                            {
                                int c = pixels[rowStart + (srcX >> 8)] & 0xffffff;
                                // The key color 0xff00ff and pure black become fully transparent
                                // whatever their source alpha.
                                if(c != 0xff00ff && c != 0)
                                    rgb[offset++] = alphaMask | c;
                                else
                                    rgb[offset++] = 0;
                                col++;
                                srcX += srcXStep;
                            }
                            if(--rowsLeft == 0)
                            {
                                if(draw)
                                    renderEffect(g, rgb, 0, dstW, x, chunkY, dstW, rowsPerChunk, true);
                                chunkY += rowsPerChunk;
                                rowsLeft = rowsPerChunk;
                                offset = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else
                    {
                        int row = 0;
                        int srcY = startRow * stepY;
                        while(row < dstH)
                        {
                            int rowStart = (srcY >> 8) * srcW;
                            int col = 0;
                            int srcX = srcXStart;
                            while(col < dstW)
                            {
                                int p = rowStart + (srcX >> 8);
                                // Source alpha 200 with alpha 128 gives 100.
                                int a = ((pixels[p] >>> 24) * alpha >> 8) & 0xff & 0xff;
                                rgb[offset++] = a << 24 | pixels[p] & 0xffffff;
                                col++;
                                srcX += srcXStep;
                            }
                            if(--rowsLeft == 0)
                            {
                                if(draw)
                                    renderEffect(g, rgb, 0, dstW, x, chunkY, dstW, rowsPerChunk, true);
                                chunkY += rowsPerChunk;
                                rowsLeft = rowsPerChunk;
                                offset = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    }
                    // Flushes the last partial chunk, whose row count is rowsPerChunk - rowsLeft.
                    if(draw && rowsLeft != rowsPerChunk)
                        renderEffect(g, rgb, 0, dstW, x, chunkY, dstW, rowsPerChunk - rowsLeft, true);
                }
                // With draw false, rgb is returned as last filled, so it holds the whole image
                // only when every row fit in one chunk.
                if(draw)
                    return null;
                return rgb;
            }
            return null;
        }
        if((effectFlags & 0x20000) == 0)
        {
            // rotation
            if((effectFlags & 0x10000) != 0)
            {
                // Rotation folds bit 4 of the transform into the angle as 90 degrees and applies
                // any remaining flip flags to the pixels first; sizes are not swapped because bit
                // 4 is no longer applied as a transform.
                int angle = customDrawInfo[16][0];
                int flags = transformFlags;
                if((flags & 4) != 0)
                {
                    flags &= ~4;
                    angle += 90 * FULL_ANGLE / 360;
                }
                if(flags != 0)
                {
                    pixels = Sprite.transform(pixels, srcW, srcH, flags, null);
                    rgb = Sprite.getBuffer(pixels, srcW, srcH);
                }
                // The cosine is read as the sine of QUARTER_ANGLE minus the angle.
                int cos = sin(QUARTER_ANGLE - angle);
                int sinA = sin(angle);
                // Output size is the rotated bounding box; padX and padY are half the growth on
                // each axis, which keeps the source centred.
                rotatedBounds(cos, sinA, srcW, srcH, Sprite.pointBuffer);
                int outW = Sprite.pointBuffer[0];
                int outH = Sprite.pointBuffer[1];
                int halfW = outW >> 1;
                int halfH = outH >> 1;
                int padX = outW - srcW >> 1;
                int padY = outH - srcH >> 1;
                // Each output pixel is mapped back to a source pixel: u and v start half the
                // output size from the centre and advance by cos and sin per row, with 128 added
                // before the shift to round.
                int rowCos = halfH * cos;
                int rowSin = -halfH * sinA;
                int colCos = halfW * cos;
                int colSin = halfW * sinA;
                int originX = halfW - padX;
                int originY = halfH - padY;
                int uStart = -colSin;
                int vStart = -colCos;
                // Output is filled column by column; pos steps by outW to move down one row.
                for(int col = 0; col < outW; col++)
                {
                    int u = uStart - rowCos;
                    int v = rowSin - vStart;
                    int pos = col;
                    for(int row = 0; row < outH; row++)
                    {
                        int sx = originX + (u + 128 >> 8);
                        int sy = originY + (v + 128 >> 8);
                        u += cos;
                        v += sinA;
                        // Output pixels that map outside the source become fully transparent 0.
                        if(sx >= 0 && sy >= 0 && sx < srcW && sy < srcH)
                            rgb[pos] = pixels[sy * srcW + sx];
                        else
                            rgb[pos] = 0;
                        pos += outW;
                    }
                    // Moving one column right shifts the start of the next column's walk by sin
                    // and cos.
                    uStart += sinA;
                    vStart += cos;
                }
                outputWidth = outW;
                outputHeight = outH;
                // Unlike scaling, the whole rotated image is drawn in one call.
                if(draw)
                    renderEffect(g, rgb, 0, outW, x, y, outW, outH, true);
                if(draw)
                    return null;
                return rgb;
            }
            // The remaining effects only write pixels into rgb and return it.
            if((effectFlags & 0x1000) != 0)
            {
                int mode = customDrawInfo[12][0];
                boolean full = mode == 1 ? false : mode == 2 ? true : fullA;
                return applyAlpha(pixels, rgb, srcW * srcH, customDrawInfo[12][1], zeroA, full);
            }
            // Row 9 column 2 is the blend a, and column 1 is the type, used as the alpha or, when
            // negative, as the keep-alpha marker.
            if((effectFlags & 0x200) != 0)
            {
                int mode = customDrawInfo[9][0];
                boolean full = mode == 1 ? false : mode == 2 ? true : fullA;
                return applyGrayscale(pixels, rgb, srcW * srcH, customDrawInfo[9][2], customDrawInfo[9][1], zeroA, full);
            }
            // Shine draws the source itself and returns the band overlay.
            if((effectFlags & 0x400) != 0)
            {
                int mode = customDrawInfo[10][0];
                return applyShine(g, pixels, rgb, x, y, srcW, srcH, mode == 1 ? false : mode == 2 ? true : fullA);
            }
            // Color fill applies only while bits 5 to 8 are all clear.
            if((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0 && (effectFlags & 0x4000) != 0)
            {
                return applyColorFill(pixels, rgb, srcW * srcH, customDrawInfo[14][0]);
            }
        }
        // Reached when bit 17 is set without scaling, or when no handled effect bit is set.
        return null;
    }

}
