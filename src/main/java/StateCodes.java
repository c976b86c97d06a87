/**
 * Shares one 40-entry int table holding the values 0, 1, 2 and 4.
 */
interface StateCodes {
    int[] stateFlags = {
            0, 0, 1, 1, 0, 1, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 0,
            2, 0, 2, 0, 1, 0, 4, 0, 4, 0, 0, 1, 1, 0, 1, 0, 0, 2, 2, 0
    };
}
