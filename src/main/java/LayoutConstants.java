/**
 * Defines screen-position constants, most as offsets from ScreenLayout.screenWidth (128) or
 * ByteIO.deviceWidth(), plus a six-row table of three integers each. With a width of 128,
 * bottomMargin is 118, sideMargin 68 and lowerLimit 126.
 */
interface LayoutConstants {
    public static final int[][] layoutTable = new int[][]{
            {35, 21, 12}, 
            {23, 50, 14}, 
            {23, 80, 16}, 
            {35, 110, 18}, 
            {65, 135, 20}, 
            {64, 136, 20}
    };
    public static final int bottomMargin = ScreenLayout.screenWidth - 10;
    public static final int sideMargin = ScreenLayout.screenWidth - 60;
    public static final int hudY = ScreenLayout.screenWidth - 20;
    /**
     * Two fifths of the device width: for a width of 240, (240 << 1) / 5 = 96.
     */
    public static final int halfWidthScaled = (ByteIO.deviceWidth() << 1) / 5;
    /**
     * Three fifths of the device width: for 240 this is 144.
     */
    public static final int thirdWidth = ByteIO.deviceWidth() * 3 / 5;
    public static final int rightPanelX = ByteIO.deviceWidth() - 20;
    public static final int edgeOffset = ScreenLayout.screenWidth - 5;
    public static final int panelOffset = ByteIO.deviceWidth() - 60;
    public static final int innerMargin = ScreenLayout.screenWidth - 10;
    public static final int lowerLimit = ScreenLayout.screenWidth - 2;
}
