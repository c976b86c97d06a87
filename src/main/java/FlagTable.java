/**
 * Shared constant table of forty small integers, each 0, 1, 2 or 4.
 */
interface FlagTable {
    public static final int[] SEQUENCE_FLAGS = {0, 0, 1, 1, 0, 1, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 0, 2, 0, 2, 0, 1, 0, 4, 0, 4, 0, 0, 1, 1, 0, 1, 0, 0, 2, 2, 0};
}
