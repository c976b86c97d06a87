/**
 * A fixed table of 17 integer slot codes.
 */
interface SlotTable {
	static int[] slotCodes = new int[] { 6, 2, 4, 0, 5, 6, 8, 10, 2, 2, 2, 2,
			6, 0, 4, 2, 2 };
}
