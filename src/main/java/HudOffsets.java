/**
 * HUD overlay pixel constants, positioned relative to the canvas
 * dimensions (BaseMetrics.baseWidth / BaseMetrics.baseHeight).
 */
interface HudOffsets {

   // Base dimensions come from BaseMetrics (canvas size = screen size)

    // Horizontal insets from the right edge
    int rightInset = BaseMetrics.baseWidth - 30;
    int leftInset  = BaseMetrics.baseWidth - 20;

    // Vertical anchors
    int topOffset    = BaseMetrics.baseHeight - 60;
    int bottomInset  = BaseMetrics.baseHeight - 20;
}
