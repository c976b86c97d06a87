/**
 * View size reduced by fixed margins; with a 320 by 224 view these are 164, 204, 290 and 300.
 */
interface LayoutInsets {
    public static final int HEIGHT_INSET_LARGE = (ViewMetrics.VIEW_HEIGHT - 60);
    public static final int HEIGHT_INSET_SMALL = (ViewMetrics.VIEW_HEIGHT - 20);
    public static final int WIDTH_INSET_MEDIUM = (ViewMetrics.VIEW_WIDTH - 30);
    public static final int WIDTH_INSET_SMALL = (ViewMetrics.VIEW_WIDTH - 20);
}
