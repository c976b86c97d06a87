/**
 * Fixed screen metrics for a 128 x 160 screen, with tile size 15 and row height 66 taken from the
 * compute methods, and derived positions for layout and menus. Fields are set in declaration
 * order, so a derived field must come after every field it reads. Some values come from
 * LayoutConstants, which is itself built from screenWidth.
 */
public interface ScreenLayout {
    public static final int tileSize = computeTileSize();
    public static final int rowHeight = computeRowHeight();
    public static final int screenWidth = computeScreenWidth();
    public static final int screenHeight = computeScreenHeight();
    /**
     * Half the screen: 64 wide and 80 high.
     */
    public static final int halfScreenWidth = screenWidth >> 1;
    public static final int halfScreenHeight = screenHeight >> 1;
    public static final int footerY = computeFooterY();
    public static final int[] buttonCoords = new int[] {140, 130, 140, 90, 30, 90, 30, 280, 140, 280, 140, 180};
    public static final int contentWidth = screenWidth - 20;
    /**
     * Centres the content area: (128 - 108) / 2 = 10.
     */
    public static final int contentLeft = (screenWidth - contentWidth) / 2;
    public static final int fullWidth = screenWidth;
    public static final int fullHeight = screenHeight;
    public static final int maxX = fullWidth;
    public static final int maxY = fullHeight;
    public static final int halfMaxX = maxX >> 1;
    public static final int halfMaxY = maxY >> 1;
    /**
     * Taken from LayoutConstants: two fifths and three fifths of the device width.
     */
    public static final int menuTop = LayoutConstants.halfWidthScaled;
    public static final int menuBottom = LayoutConstants.thirdWidth;
    public static final int[] itemIndexTable = new int[]{21, 5, 37, 10, 15, 24, 8, 16, 42, 48, 29, 13, 7, 12, 36, 25, 6, 69, 70, 28, 23, 35, 53, 71, 72};
    public static final int rightMargin = screenWidth - 5;
    public static final int bottomBarY = screenHeight - 28;
    public static final int rightLimit = screenWidth;
    public static final int lowerY = LayoutConstants.lowerLimit;
    /**
     * Rounds the usable height down to a multiple of 14: (160 - 60) / 14 = 7, and 7 * 14 = 98.
     */
    public static final int listStep = (screenHeight - 60) / 14 * 14;
    public static final int sideX = LayoutConstants.sideMargin;
    public static final int midY = LayoutConstants.edgeOffset;
    public static final int bottomY = screenHeight - 20;
    /**
     * The two buttons sit 20 pixels either side of the centre: 44 and 84.
     */
    public static final int leftButtonX = screenWidth / 2 - 20;
    public static final int rightButtonX = screenWidth / 2 + 20;

    static int computeTileSize() {
        return 15;
    }

    static int computeRowHeight() {
        return 66;
    }

    static int computeScreenWidth() {
        return 128;
    }

    static int computeScreenHeight() {
        return 160;
    }

    /**
     * Returns 116 (128 - 12); this relies on screenWidth being declared before footerY, so that it
     * is already set when this runs.
     */
    static int computeFooterY() {
        int[] multiples = new int[] {tileSize << 3, tileSize << 4, tileSize * 20};
        return screenWidth - 12;
    }
}
