/**
 * Integer helpers for 8-bit fixed-point conversion, rectangle tests and lookups into Unit's byte
 * tables. Rectangles are int arrays {left, top, right, bottom} with inclusive edges, and a null
 * rectangle never matches. isOnScreen writes the camera view into the shared Unit.layerCounts
 * before testing, replacing whatever it held.
 */
public final class MathHelper {
    /**
     * Adds 8 fractional bits: 3 becomes 768.
     */
    public static int toFixed(int n) {
        return n << 8;
    }

    /**
     * Edges are inclusive, so a point exactly on rect[2] or rect[3] is inside.
     */
    static boolean isInsideBounds(int x, int y, int[] rect) {
        if (rect == null) {
            return false;
        }
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    public static int tableValueA(int row, int col) {
        int value = 0;
        // Negative rows map past the normal rows: -1 becomes rowCount, and -2 becomes rowCount +
        // 1.
        row = row >= 0 ? row : Renderable.rowCount + -row - 1;
        int halfCount = (Renderable.sizeTable.length + 1) / 2;
        // Rows at or beyond rowCount + 15 give 0.
        if (row < Renderable.rowCount + 15) {
            // Row stride is halfCount + 1 and col starts at 1: with a sizeTable of length 5, the
            // stride is 4, so row 2 col 1 reads index 8.
            value = Unit.byteBuffer[row * (halfCount + 1) + col - 1];
        }
        return value;
    }

    /**
     * Arithmetic shift rounds toward negative infinity: 767 gives 2 and -1 gives -1.
     */
    public static int toInt(int n) {
        return n >> 8;
    }

    /**
     * Uses the same row mapping and index layout as tableValueA, but reads Unit.paletteData.
     */
    public static int tableValueB(int row, int col) {
        int value = 0;
        row = row >= 0 ? row : Renderable.rowCount + -row - 1;
        int halfCount = (Renderable.sizeTable.length + 1) / 2;
        if (row < Renderable.rowCount + 15) {
            value = Unit.paletteData[row * (halfCount + 1) + col - 1];
        }
        return value;
    }

    static boolean rectsOverlap(int[] rect1, int[] rect2) {
        if (rect1 == null || rect2 == null) {
            return false;
        }
        // Comparisons are strict, so rectangles that only share an edge still overlap.
        if (rect1[0] > rect2[2]) {
            return false;
        }
        if (rect1[2] < rect2[0]) {
            return false;
        }
        if (rect1[1] > rect2[3]) {
            return false;
        }
        if (rect1[3] < rect2[1]) {
            return false;
        }
        // A rectangle collapsed to a single point never overlaps anything.
        if (rect1[0] == rect1[2] && rect1[1] == rect1[3]) {
            return false;
        }
        if (rect2[0] == rect2[2] && rect2[1] == rect2[3]) {
            return false;
        }
        return true;
    }

    // Approximates sqrt(x*x + y*y) with shifts and adds.
    public static final int approxDistance(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int big;
        int small;
        if (x < y) {
            small = x;
            big = y;
        } else {
            big = x;
            small = y;
        }
        // Weights are big*(256+8-16-2) = 246 and small*(128-32+8-2) = 102, over 256: for x 3 and y
        // 4, (984 + 306) >> 8 = 5.
        return (big << 8) + (big << 3) - (big << 4) - (big << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
    }

    public static boolean isWithinRange(int worldX, int worldY) {
        // True when the grid index for the position is 12 or more.
        if (Unit.toGridIndex(worldX, worldY) >= 12) {
            return true;
        }
        return false;
    }

    static boolean isOnScreen(int[] rect) {
        if (rect == null) {
            return false;
        }
        Unit.layerCounts[0] = GameWorld.cameraX;
        Unit.layerCounts[1] = GameWorld.cameraY;
        Unit.layerCounts[2] = Unit.layerCounts[0] + ScreenLayout.screenWidth;
        Unit.layerCounts[3] = Unit.layerCounts[1] + ScreenLayout.screenHeight;
        // All four corners must lie inside the camera view, so partly visible rectangles return
        // false.
        if (!MathHelper.isInsideBounds(rect[0], rect[1], Unit.layerCounts)) {
            return false;
        }
        if (!MathHelper.isInsideBounds(rect[0], rect[3], Unit.layerCounts)) {
            return false;
        }
        if (!MathHelper.isInsideBounds(rect[2], rect[1], Unit.layerCounts)) {
            return false;
        }
        if (!MathHelper.isInsideBounds(rect[2], rect[3], Unit.layerCounts)) {
            return false;
        }
        return true;
    }
}
