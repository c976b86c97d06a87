/**
 * Holds a fixed table of seventeen small integer action codes, read by position.
 */
interface ActionTable {
    public static final int[] actionCodes = new int[]{6, 2, 4, 0, 5, 6, 8, 10, 2, 2, 2, 2, 6, 0, 4, 2, 2};
}
