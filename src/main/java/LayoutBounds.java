/**
 * Derives layout edges as fixed insets from the display size; on a 240x320 display, leftBound is
 * 220, bottomBound 260, bottomMargin 300 and rightBound 210.
 */
interface LayoutBounds
{
    public static final int leftBound = ScreenSize.displayWidth - 20;
    public static final int bottomBound = ScreenSize.displayHeight - 60;
    public static final int bottomMargin = ScreenSize.displayHeight - 20;
    public static final int rightBound = ScreenSize.displayWidth - 30;
}
