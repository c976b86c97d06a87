/**
 * Screen positions derived from MathUtil's screen size when the interface initializes.
 */
interface HudLayout {
	static int hudBottomY = MathUtil.getScreenHeight() - 60;

	static int hudLabelY = MathUtil.getScreenHeight() - 20;

	static int hudCenterX = MathUtil.getScreenWidth() >> 1;

	static int hudTopOffset = UiLayout.lowerBound;

	static int hudCenterY = MathUtil.getScreenHeight() >> 1;
}
