/**
 * Screen positions derived from screen width, some through ScreenConstants and some through
 * MathUtil. levelRows holds six rows of three values each.
 */
interface UiLayout {
	static int[][] levelRows = {
			{ 80, 55, 12 }, { 53, 115, 14 }, { 50, 175, 16 }, { 75, 235, 18
			}, { 120, 270, 20 }, { 120, 304, 20 } };

	static int dialogY = ScreenConstants.screenWidth - 15;

	static int buttonLeft = ScreenConstants.screenWidth - 80;

	static int buttonRight = ScreenConstants.screenWidth - 20;

	/**
	 * Integer math: a width of 240 gives 80 here and 160 below.
	 */
	static int thirdWidth = MathUtil.getScreenWidth() * 1 / 3;

	static int twoThirdsWidth = MathUtil.getScreenWidth()
			* 2 / 3;

	static int lowerBound = MathUtil.getScreenWidth() - 30;

	static int markerY = ScreenConstants.screenWidth - 3;

	static int markerBottom = ScreenConstants.screenWidth - 10;
}
