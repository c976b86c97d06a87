/**
 * Screen geometry for a 320 by 224 display: fixed sizes, paired size tables, and positions the
 * static block derives from the width.
 */
final class ScreenMetrics {
    public static final int CENTER_X;
    public static final int MIDPOINT_X;
    public static final int RIGHT_MARGIN;
    public static final int RIGHT_PANEL_X;
    public static final int SCREEN_HEIGHT = 224;
    public static final int SCREEN_WIDTH = 320;
    public static final int[] SIDE_BAR_SIZES;
    public static final int TILE_WIDTH;
    static final int[] BUTTON_SIZES_A = {135, 35, 160, 35, 135, 35, 160, 35};
    static final int[] BUTTON_SIZES_B = {180, 35, 150, 35, 180, 35, 150, 35};
    static final int[] TOP_BAR_SIZES;
    /**
     * Static initializers run in textual order, so this is set before the static block reads it
     * for CENTER_X; moved below the block, CENTER_X would get 0.
     */
    private static int HALF_WIDTH = (SCREEN_WIDTH >> 1);

    static {
        // Built but never read.
        int[] indexTable = {168, 169, 170, 168, 169, 170, 170, -1, 173, 172, 172, 174, 177, 177, 175, 177, 178, 179, 176, 180,
                181, 177, 42, 43, 44, 45};
        // Sixteen alternating entries; every odd slot holds 35 except slot 13, which holds 45.
        int[] iArr = new int[16];
        iArr[0] = 470;
        iArr[1] = 35;
        iArr[2] = 240;
        iArr[3] = 35;
        iArr[4] = 240;
        iArr[5] = 35;
        iArr[6] = 240;
        iArr[7] = 35;
        iArr[8] = 480;
        iArr[9] = 35;
        iArr[10] = 240;
        iArr[11] = 35;
        iArr[12] = 240;
        iArr[13] = 45;
        iArr[14] = 240;
        iArr[15] = 35;
        TOP_BAR_SIZES = iArr;
        SIDE_BAR_SIZES = new int[]{70, 35, 70, 35, 70, 35, -70, 35, 70, 35, 70, 45, 70, 35, -70, 35};
        RIGHT_MARGIN = SCREEN_WIDTH - 15;
        CENTER_X = HALF_WIDTH;
        // Integer division: 160 / 3 gives 53, so RIGHT_PANEL_X below becomes 267.
        TILE_WIDTH = (SCREEN_WIDTH >> 1) / 3;
        MIDPOINT_X = SCREEN_WIDTH >> 1;
        RIGHT_PANEL_X = SCREEN_WIDTH - TILE_WIDTH;
    }
}
