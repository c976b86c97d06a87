/**
 * Sets a menu base 60 pixels above the screen height: 160 - 60 = 100.
 */
interface MenuConstants {
    public static final int menuBaseY = ScreenLayout.screenHeight - 60;
}
