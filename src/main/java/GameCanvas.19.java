/*
 * Renders onto an MIDP canvas that also runs as a Runnable, keeping an engine reference, a grid
 * and a pause flag in static fields. Its line routine walks the major axis one pixel at a time,
 * clamps that walk to the clip rectangle read through the getClip helpers, and hands each
 * two-pixel alpha strip to drawRgbSprite. The minor-axis position and the alpha both advance as
 * 16.16 fixed-point accumulators, so the loops never divide.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {
    public static TouchMenuController engine;
    private static int[][] grid;
    public static boolean paused;

    // Draws an anti-aliased line in 16.16 fixed point: each step writes two pixels whose alpha
    // is split by the fractional part, with alpha interpolated from alphaStart to alphaEnd.
    private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color,
                                         int alphaStart, int alphaEnd) {
        // The larger absolute difference picks the major axis; equal differences, including a
        // zero-length line, take the steep branch, where a zero rise leaves the loop range empty
        // and nothing is drawn.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;

        if (absDx > absDy) {
            // Swapping the alphas along with the endpoints makes x increase through the loop while
            // each alpha stays tied to its own end.
            if (x2 < x1) {
                int tx = x1;
                x1 = x2;
                x2 = tx;
                int ty = y1;
                y1 = y2;
                y2 = ty;
                int tc = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = tc;
            }

            int span = x2 - x1;
            int rise = y2 - y1;
            int slopeY = 0;
            if (span != 0) {
                // The shift keeps int range only while the rise stays below 32768 in magnitude.
                slopeY = (rise << 16) / span;
            }

            int curX = x1;
            // The y accumulator starts one slope ahead of y1, so column x1 gets the y of x1+1.
            int curY = (y1 << 16) + slopeY;
            int endX = x2;
            int intensityStep = 0;

            if (span != 0) {
                intensityStep = (alphaEnd - alphaStart << 16) / span;
            }

            int[] clipBuf = RgbBuffers.obtain((int[]) null);
            int intensity = alphaStart << 16;
            boolean anyDrawn = false;

            // Clamping to the clip and then advancing both accumulators by offsetX skips the
            // hidden columns with one multiply; a clip starting 10 columns past curX adds
            // 10*slopeY. The loop stops before clipRight, so column endX is never plotted.
            int clipLeft = curX > getClipLeft(g, true) ? curX : getClipLeft(g, true);
            int clipRight = endX < getClipLeft(g, true) + getClipWidth(g, true)
                    ? endX
                    : getClipLeft(g, true) + getClipWidth(g, true);
            int offsetX = clipLeft - curX;
            int stepIntensity = curY + slopeY * offsetX;
            int stepIntensityVal = intensity + intensityStep * offsetX;

            int upper = getClipTop(g, true) + getClipHeight(g, true);
            int lower = getClipTop(g, true);

            for (int px = clipLeft; px < clipRight; px++) {
                int row;
                if ((row = stepIntensity >> 16) >= lower && row < upper) {
                    anyDrawn = true;
                    int fraction = stepIntensity & 0xffff;
                    // The fraction, cut to 0..255, weights the alpha: times alpha<<16 with the low
                    // 24 bits masked, the top byte becomes (alpha*weight)>>8 and color fills the
                    // rest. Alpha 255 and fraction 0x8000 give 126 here and 127 for the row below.
                    clipBuf[0] = ((65535 - fraction) >> 8) * stepIntensityVal & ~0xffffff | color;
                    clipBuf[1] = (fraction >> 8) * stepIntensityVal & ~0xffffff | color;
                    // The buffer is drawn 1 wide and 2 tall, so clipBuf[1] lands at row+1.
                    drawRgbSprite(g, clipBuf, 0, 1, px, row, 1, 2, true, true, 0, -1, true);
                    stepIntensity += slopeY;
                    stepIntensityVal += intensityStep;
                } else {
                    stepIntensity += slopeY;
                    stepIntensityVal += intensityStep;
                    // A constant slope moves rows one way, so after a drawn pixel an off-clip row
                    // means the rest is off-clip too.
                    if (anyDrawn) {
                        return;
                    }
                }
            }
            return;
        } else {
            if (y2 < y1) {
                int tx = x1;
                x1 = x2;
                x2 = tx;
                int ty = y1;
                y1 = y2;
                y2 = ty;
                int tc = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = tc;
            }

            int span = x2 - x1;
            int rise = y2 - y1;
            int stepX = 0;
            if (rise != 0) {
                stepX = (span << 16) / rise;
            }

            int py = y1;
            int tmpX = (x1 << 16) + stepX;
            int endY = y2;
            int intensityStep = 0;
            if (rise != 0) {
                intensityStep = (alphaEnd - alphaStart << 16) / rise;
            }

            int intensityFinal = alphaStart << 16;
            int[] clipBuf = RgbBuffers.pair;
            boolean drawn = false;

            int clipTop = py > getClipTop(g, true) ? py : getClipTop(g, true);
            int clipBottom = endY < getClipTop(g, true) + getClipHeight(g, true)
                    ? endY
                    : getClipTop(g, true) + getClipHeight(g, true);
            // The rows above the clip are skipped by one multiply, as in the other branch.
            int diff = clipTop - py;
            tmpX += stepX * diff;
            intensityFinal += intensityStep * diff;

            int rightClip = getClipLeft(g, true) + getClipWidth(g, true);
            int leftClip = getClipLeft(g, true);

            for (int index = clipTop; index < clipBottom; index++) {
                int col;
                if ((col = tmpX >> 16) >= leftClip && col < rightClip) {
                    drawn = true;
                    int fraction = tmpX & 0xffff;
                    clipBuf[0] = ((65535 - fraction) >> 8) * intensityFinal & ~0xffffff | color;
                    clipBuf[1] = (fraction >> 8) * intensityFinal & ~0xffffff | color;
                    // Drawn 2 wide and 1 tall with scan length 2, so clipBuf[1] lands at col+1.
                    drawRgbSprite(g, clipBuf, 0, 2, col, index, 2, 1, true, true, 0, -1, true);
                    tmpX += stepX;
                    intensityFinal += intensityStep;
                } else {
                    tmpX += stepX;
                    intensityFinal += intensityStep;
                    if (drawn) {
                        return;
                    }
                }
            }
        }
    }
}
