/**
 * Constant table of 33 pairs: an index counting from 0 to 32, each followed by a value from 1 to
 * 5.
 */
interface FrameTable {
    public static final int[] FRAME_TABLE = {0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 9, 1, 10, 3, 11, 2, 12, 3, 13, 3, 14, 5, 15, 3, 16, 4, 17, 3, 18, 3, 19, 3, 20, 3, 21, 5, 22, 5, 23, 5, 24, 2, 25, 3, 26, 3, 27, 3, 28, 3, 29, 3, 30, 4, 31, 5, 32, 5};
}
