/**
 * Menu baseline 10 pixels above ScreenConstants.screenHeight.
 */
interface MenuLayout {
	static int menuBottomY = ScreenConstants.screenHeight - 10;
}
