/**
 * Layout constants for a 240 by 320 screen at 12 frames per second. Fields initialize in the order
 * they are declared, so a derived field must come after every field it reads.
 */
public interface ScreenConstants {
	static int frameRate = initFrameRate();

	/**
	 * 1000 / 12 truncates to 83 milliseconds.
	 */
	static int frameDelay = 1000 / frameRate;

	static int rowHeight = initRowHeight();

	static int screenWidth = initScreenWidth();

	static int screenHeight = initScreenHeight();

	static int centerX = screenWidth >> 1;

	static int centerY = screenHeight >> 1;

	static int labelX = initLabelX();

	static final int[] menuBounds = { 140, 130, 140, 90, 30, 90, 30, 280, 140, 280, 140, 180 };

	/**
	 * With width 240 this gives contentWidth 220 and leftMargin 10.
	 */
	static int contentWidth = screenWidth - 20;

	static int leftMargin = (screenWidth - contentWidth) / 2;

	static int width = screenWidth;

	static int height = screenHeight;

	static int innerWidth = width - 0;

	static int innerHeight = height - 0;

	static int innerCenterX = innerWidth >> 1;

	static int innerCenterY = innerHeight >> 1;

	/**
	 * These come from UiLayout, which partly uses MathUtil's screen width rather than this
	 * interface.
	 */
	static int cardX = UiLayout.thirdWidth;

	static int cardY = UiLayout.twoThirdsWidth;

	static final int[] pieceCounts = { 21, 5, 37, 10, 15, 24, 8, 16, 42, 48, 29, 13, 7, 12, 36, 25, 6, 69, 70, 28, 23,
			35, 53, 71, 72 };

	static int hintX = screenWidth - 5;

	static int hintY = screenHeight - 28;

	static int rightEdge = screenWidth;

	static int barY = UiLayout.markerBottom;

	/**
	 * (320 - 60) / 20 * 20 stays 260, the nearest 20-pixel row at or above that height.
	 */
	static int gridRowY = (screenHeight - 60) / 20 * 20;

	static int anchorX = UiLayout.buttonLeft;

	static int anchorY = UiLayout.markerY;

	static int footerY = screenHeight - 20;

	/**
	 * With width 240 these are 100 and 140.
	 */
	static int leftButtonX = screenWidth / 2 - 20;

	static int rightButtonX = screenWidth / 2 + 20;

	static int initFrameRate() {
		return 12;
	}

	static int initRowHeight() {
		return 83;
	}

	static int initScreenWidth() {
		return 240;
	}

	static int initScreenHeight() {
		return 320;
	}

	static int initLabelX() {
		final int[] sizes = { frameRate * 8,
				frameRate * 16, frameRate * 20 };
		return screenWidth - 12;
	}
}
