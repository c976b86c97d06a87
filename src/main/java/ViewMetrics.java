/**
 * Mirrors the screen size as view size; its centers work out to 160 and 112.
 */
interface ViewMetrics {
    public static final int VIEW_CENTER_X = (ViewMetrics.VIEW_WIDTH >> 1);
    public static final int VIEW_CENTER_Y = (ViewMetrics.VIEW_HEIGHT >> 1);
    public static final int VIEW_HEIGHT = ScreenMetrics.SCREEN_HEIGHT;
    public static final int VIEW_WIDTH = ScreenMetrics.SCREEN_WIDTH;
}
