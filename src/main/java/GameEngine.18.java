/*
 * Draws a line whose alpha fades from one end to the other. It first picks the axis with the
 * larger span and orders the endpoints so that this coordinate rises. It then walks that axis one
 * pixel at a time, carrying the other coordinate and the alpha as 16.16 fixed-point values. Each
 * step splits coverage between two neighbouring pixels in a two-entry buffer and draws them with
 * drawRgb, limited to the clip bounds read through clipX, clipY, clipWidth and clipHeight.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {
    public static int state;
    public static byte[] data;

    /**
     * Draws an anti-aliased line in the given RGB color whose alpha fades linearly
     * from startAlpha to endAlpha, clipped to the current clip area. Each step covers
     * two neighbouring pixels, weighted by the 16.16 fixed-point fraction of the line.
     */
    private static void drawAntialiasedLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha, int endAlpha) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Absolute deltas are compared, so an exact diagonal with equal spans takes the vertical
        // branch below.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Mostly horizontal: step along x.
            if (x2 < x1) {
                // Alphas swap with the endpoints so each fade value stays with its own end while x
                // rises.
                int swapX = x1;
                x1 = x2;
                x2 = swapX;
                int swapY = y1;
                y1 = y2;
                y2 = swapY;
                int swapAlpha = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swapAlpha;
            }
            int width = x2 - x1;
            int height = y2 - y1;
            int slope = 0;
            if (width != 0) {
                // Integer division truncates. For example, height 3 and width 12 give (3<<16)/12 =
                // 16384, which is a quarter row per column.
                slope = (height << 16) / width;
            }
            // y begins one slope step past y1, so the first column drawn already includes one
            // increment.
            int y = (y1 << 16) + slope;
            int alphaStep = 0;
            if (width != 0) {
                // Subtraction binds tighter than the shift. For example, start 255, end 0 and
                // width 255 give -65536, so alpha drops by one per column.
                alphaStep = (endAlpha - startAlpha << 16) / width;
            }
            int[] pixels = PixelBuffer.obtain((int[]) null);
            int alpha = startAlpha << 16;
            boolean drawn = false;
            int startX = x1 > clipX(graphics, true) ? x1 : clipX(graphics, true);
            int clipLeft = clipX(graphics, true);
            int endX;
            if (x2 < clipLeft + clipWidth(graphics, true)) {
                endX = x2;
            } else {
                int left = clipX(graphics, true);
                endX = left + clipWidth(graphics, true);
            }
            // Columns cut off by the clip still advance y and alpha, which keeps the visible part
            // on the same line. With x1 = -5 and clip left 0, five slope steps are added.
            int skipped = startX - x1;
            y += slope * skipped;
            alpha += alphaStep * skipped;
            int clipTop = clipY(graphics, true);
            int clipBottom = clipTop + clipHeight(graphics, true);
            int top = clipY(graphics, true);
            // endX is exclusive, so x2 itself is never drawn.
            for (int x = startX; x < endX; x++) {
                int row = y >> 16;
                if (row >= top && row < clipBottom) {
                    drawn = true;
                    // The low 16 bits of y give the coverage split between row and row+1.
                    int fraction = y & 0xffff;
                    // The mask keeps only the top byte of weight times fixed-point alpha, about
                    // weight*alpha/256, and color is ORed in below it. For example, weight 255 and
                    // alpha 255 give 0xFE.
                    pixels[0] = ((65535 - fraction) >> 8) * alpha & ~0xffffff | color;
                    pixels[1] = (fraction >> 8) * alpha & ~0xffffff | color;
                    // The pair is passed as a block one pixel wide and two tall at (x, row), so
                    // the fraction-weighted entry lands on row+1.
                    drawRgb(graphics, pixels, 0, 1, x, row, 1, 2, true);
                    y += slope;
                    alpha += alphaStep;
                } else {
                    y += slope;
                    alpha += alphaStep;
                    // Once the line has left the clip area it cannot come back.
                    if (drawn) {
                        return;
                    }
                }
            }
            return;
        }
        // Mostly vertical: step along y.
        if (y2 < y1) {
            // The endpoints are reordered so that y rises, and the alphas swap with them.
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
            int swapAlpha = startAlpha;
            startAlpha = endAlpha;
            endAlpha = swapAlpha;
        }
        int width = x2 - x1;
        int height = y2 - y1;
        int slope = 0;
        if (height != 0) {
            slope = (width << 16) / height;
        }
        int x = (x1 << 16) + slope;
        int alphaStep = 0;
        if (height != 0) {
            alphaStep = (endAlpha - startAlpha << 16) / height;
        }
        int alpha = startAlpha << 16;
        // Filled with the same two entries as in the horizontal branch.
        int[] pixels = PixelBuffer.scratch;
        boolean drawn = false;
        int startY = y1 > clipY(graphics, true) ? y1 : clipY(graphics, true);
        int clipTop = clipY(graphics, true);
        int endY;
        if (y2 < clipTop + clipHeight(graphics, true)) {
            endY = y2;
        } else {
            int top = clipY(graphics, true);
            endY = top + clipHeight(graphics, true);
        }
        // Rows above the clip still advance x and alpha by the same number of steps.
        int skipped = startY - y1;
        x += slope * skipped;
        alpha += alphaStep * skipped;
        int clipLeft = clipX(graphics, true);
        int clipRight = clipLeft + clipWidth(graphics, true);
        int left = clipX(graphics, true);
        for (int y = startY; y < endY; y++) {
            int column = x >> 16;
            if (column >= left && column < clipRight) {
                drawn = true;
                int fraction = x & 0xffff;
                pixels[0] = ((65535 - fraction) >> 8) * alpha & ~0xffffff | color;
                pixels[1] = (fraction >> 8) * alpha & ~0xffffff | color;
                // A scan length of 2 with a 2-by-1 block places the entries side by side at column
                // and column+1.
                drawRgb(graphics, pixels, 0, 2, column, y, 2, 1, true);
                x += slope;
                alpha += alphaStep;
            } else {
                x += slope;
                alpha += alphaStep;
                // Once the line has left the clip area it cannot come back.
                if (drawn) {
                    return;
                }
            }
        }
    }
}
