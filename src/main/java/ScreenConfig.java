/**
 * Fixes a 240x320 screen and derives positions from it in a static initializer: a halfWidth of 120
 * gives centerX 120, thirdWidth 40, rightThird 200 and maxX 225.
 */
final class ScreenConfig
{
    public static final int screenWidth = 240;
    public static final int screenHeight;
    private static int halfWidth;
    public static final int maxX;
    public static final int centerX;
    public static final int thirdWidth;
    public static final int centerOffset;
    public static final int rightThird;
    static final int[] rectValuesA;
    public static final int[] offsetsA;
    static final int[] stepsA;
    static final int[] stepsB;

    static
    {
        // screenHeight is a blank final field, so it must be assigned exactly once, here, before
        // ScreenSize reads it.
        screenHeight = 320;
        // halfWidth must be set before centerX and thirdWidth, which both derive from it.
        halfWidth = screenWidth >> 1;

	int[] msgIndices = { 168, 169, 170, 168, 169, 170, 170,
                                     -1, 173, 172, 172, 174, 177,
                                    177, 175, 177, 178, 179, 176,
                                    180, 181, 177,  42,  43,  44,  45 };
        maxX = screenWidth - 15;
        centerX = halfWidth;
        // Integer division: 120 / 3 gives 40.
        thirdWidth = halfWidth / 3;
        // Uses the same width >> 1 as centerX, so both equal 120.
        centerOffset = screenWidth >> 1;
        rightThird = screenWidth - thirdWidth;

	rectValuesA = new int[]
                                     {
                                        360, 80, 180, 80, 180, 80, 180,
                                        80, 360, 80, 180, 80, 180, 100, 180, 80
      
                                     };
        offsetsA = new int[]
                                     {
                                        50, 80, 50, 100, 50, 80, -110, 80,
                                        50, 80, 50, 100, 50, 80, -110, 80
      
                                     };
        stepsA = new int[] { 50, 80, 80, 80, 50, 80, 80, 80 };
        stepsB = new int[] { 180, 80, 150, 80, 180, 80, 150, 80 };

    }
}
