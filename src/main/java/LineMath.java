/**
 * Integer geometry helpers: scaling a value by ByteIO cosine and sine, listing the 11-pixel grid
 * cells a segment crosses, and a table-driven arctangent. vectorFromAngle and linePoints return
 * the shared arrays Unit.posBuffer and Unit.cache, so each call overwrites the previous result and
 * callers must read or copy it before calling again.
 */
public final class LineMath {
    /**
     * Multiplies the first argument by ByteIO.cos and ByteIO.sin of the second and shifts each
     * product right by 8.
     */
    public static int[] vectorFromAngle(int angle, int scale) {
        int[] vector = Unit.posBuffer;
        int dx = angle * ByteIO.cos(scale) >> 8;
        int dy = angle * ByteIO.sin(scale) >> 8;
        vector[0] = dx;
        vector[1] = dy;
        return vector;
    }

    // Lists the 11-pixel grid cells crossed by a line, each packed as (cellX << 16) + cellY;
    // element 0 holds the count.
    static int[] linePoints(int startX, int startY, int endX, int endY) {
        // A negative coordinate gives an empty list: count 0 and no cells.
        if (startX < 0 || startY < 0 || endX < 0 || endY < 0) {
            Unit.cache[0] = 0;
            return Unit.cache;
        }
        int[] pointBuffer;
        (pointBuffer = Unit.cache)[0] = 0;
        int bufferIndex = 1;
        boolean steep;
        // For steep lines the axes are swapped so the loop always walks the longer axis; the
        // packing below swaps them back, so cellX stays in the high half.
        if ((steep = Math.abs(endY - startY) > Math.abs(endX - startX))) {
            int tmp = startX;
            startX = startY;
            startY = tmp;
            tmp = endX;
            endX = endY;
            endY = tmp;
        }
        boolean reversed;
        // Walking always runs from smaller to larger x; the list is reversed at the end so it
        // still starts at the caller's start point.
        if ((reversed = startX > endX)) {
            int tmp = startX;
            startX = endX;
            endX = tmp;
            tmp = startY;
            startY = endY;
            endY = tmp;
        }
        int totalDeltaX = endX - startX;
        int totalDeltaY = Math.abs(endY - startY);
        int currentY = startY;
        int packedPoint;
        if (steep) {
            packedPoint = (currentY / 11 << 16) + startX / 11;
        } else {
            packedPoint = (startX / 11 << 16) + currentY / 11;
        }
        pointBuffer[bufferIndex++] = packedPoint;
        pointBuffer[0] = 1;
        // A zero-length major axis yields only the start cell.
        if (totalDeltaX == 0) {
            return pointBuffer;
        }
        // Distance to the next 11-pixel boundary: for startX 25, 25 % 11 = 3, so step 8 and
        // currentX 33, the first pixel of column 3.
        int step = 11 - startX % 11;
        int currentX = startX + step;
        // Bresenham-style error term, used to work out how far the minor coordinate has moved at
        // the first column boundary.
        int accumulator = totalDeltaX / 2 - totalDeltaY * step;
        int stepY = Math.abs(accumulator / totalDeltaX);
        if (accumulator % totalDeltaX != 0 && totalDeltaY != 0) {
            ++stepY;
        }
        currentY = startY + (startY < endY ? stepY : -stepY);
        accumulator %= totalDeltaX;
        int lastTileY = currentY / 11;
        int prevY = currentY;
        // Each column boundary adds one cell; when the minor coordinate also enters a new row, a
        // second cell is added for the corner crossed.
        for (; currentX <= endX; currentX += 11) {
            if (steep) {
                packedPoint = (currentY / 11 << 16) + currentX / 11;
            } else {
                packedPoint = (currentX / 11 << 16) + currentY / 11;
            }
            pointBuffer[bufferIndex++] = packedPoint;
            // The count in element 0 is updated after every add, so it is always valid.
            pointBuffer[0] = bufferIndex - 1;
            accumulator -= 11 * totalDeltaY;
            stepY = Math.abs((accumulator - (totalDeltaX - 1)) / totalDeltaX);
            currentY = prevY + (startY < endY ? stepY : -stepY);
            // No extra cell is added when the row is unchanged or the minor coordinate has gone
            // past the segment's range.
            if (currentY / 11 == lastTileY || currentY < Math.min(startY, endY) || currentY > Math.max(startY, endY)) continue;
            // The corner cell is skipped when currentY lands exactly on the row's first pixel
            // going up, or on its last pixel (remainder 10) going down.
            if (startY < endY ? currentY % 11 != 0 : Math.abs(currentY % 11) != 10) {
                if (steep) {
                    packedPoint = (currentY / 11 << 16) + currentX / 11;
                } else {
                    packedPoint = (currentX / 11 << 16) + currentY / 11;
                }
                pointBuffer[bufferIndex++] = packedPoint;
                pointBuffer[0] = bufferIndex - 1;
            }
            lastTileY = currentY / 11;
        }
        // Swaps entries 1..count in place: for count 5, 1 and 5 swap, 2 and 4 swap, and 3 stays.
        if (reversed) {
            int length = pointBuffer[0];
            int half = pointBuffer[0] / 2;
            for (int i = 1; i < 1 + half; ++i) {
                startX = pointBuffer[i];
                pointBuffer[i] = pointBuffer[length + 1 - i];
                pointBuffer[length + 1 - i] = startX;
            }
        }
        return pointBuffer;
    }

    public static boolean isHighPriority(int value) {
        // Values of 12 and above count as high priority.
        if (value >= 12) {
            return true;
        }
        return false;
    }

    // Table-based arctangent; the result is in the angle units of ByteIO.
    static int arctan(int y, int x) {
        int angle;
        // A zero y returns a quarter turn for x >= 0, including the origin, and a negative quarter
        // turn otherwise.
        if (y == 0) {
            if (x >= 0) {
                return ByteIO.quarterTurn;
            }
            return ByteIO.negQuarterTurn;
        }
        boolean flipX = false;
        if (y < 0) {
            y = -y;
            flipX = true;
        }
        boolean flipY = false;
        if (x < 0) {
            x = -x;
            flipY = true;
        }
        int n = 0;
        int tangent;
        // The tangent x/y carries 8 fractional bits: x 1 and y 2 give 128. The table index is
        // found from that value.
        int index = Unit.findIndexFor(tangent = (x << 8) / y);
        n = index;
        // For negative y the angle is mirrored as halfCircle - index, one lower when the tangent
        // falls between table entries.
        if (flipX) {
            n = ByteIO.halfCircle - index;
            if (tangent != ByteIO.lookupTable(index)) {
                --n;
            }
        }
        // For negative x the angle is negated, lowered by one for an inexact match, then shifted
        // by fullCircle to bring it back into a non-negative range.
        if (flipY) {
            n = -n;
            if (tangent != ByteIO.lookupTable(index)) {
                --n;
            }
            n += ByteIO.fullCircle;
        }
        angle = n;
        return angle;
    }
}
