/**
 * Re-exports ScreenConfig's 240x320 size and its center point, 120 and 160, as interface
 * constants.
 */
interface ScreenSize
{
     public static final int displayWidth = ScreenConfig.screenWidth;
     public static final int displayHeight = ScreenConfig.screenHeight;
     public static final int centerX = displayWidth >> 1;
     public static final int centerY = displayHeight >> 1;
}
