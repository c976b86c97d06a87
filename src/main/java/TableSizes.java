/**
 * Exposes the length of CharTable.charTable, 64, as a constant.
 */
interface TableSizes
{
    public static final int tableLength = CharTable.charTable.length;
}
