/**
 * Numeric constants for the screen resolution, derived from ScreenLayout.
 */
interface BaseMetrics {
    /**
     * Mirrors ScreenLayout, so changing the screen size there updates these as well.
     */
    int baseWidth  = ScreenLayout.screenWidth;
    int baseHeight = ScreenLayout.screenHeight;
    /**
     * 400 >> 1 = 200 and 240 >> 1 = 120.
     */
    int baseHalfWidth  = BaseMetrics.baseWidth  >> 1;
    int baseHalfHeight = BaseMetrics.baseHeight >> 1;
}
