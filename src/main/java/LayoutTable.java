/**
 * Two constant lookup tables: rowData holds ten rows of six ints each, and rowValues holds ten
 * ints.
 */
interface LayoutTable {
    static final int[][] rowData = {
            {0, 160, 1, -1, 2, 140},
            {0, 190, 3, -1, 4, -1},
            {5, 100, 6, -1, 2, 160},
            {0, 300, 7, -1, 8, -1},
            {0, 370, 9, 40, 12, 12},
            {5, 90, 11, -1, 12, -1},
            {0, 300, 13, -1, 14, 15},
            {5, 60, 15, -1, 8, -1},
            {0, 60, 17, -1, 2, 200},
            {5, 90, 18, -1, 3, -1}
    };
    /**
     * Holds one entry for each row of rowData, in the same order.
     */
    static final int[] rowValues = {147, 147, 149, 149, 150, 150, 150, 148, 150, 150};
}
