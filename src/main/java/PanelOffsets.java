/**
 * Holds int constants, implicitly public static final, each computed once from
 * ScreenLayout.screenWidth or screenHeight when the interface is initialized, so they follow the
 * screen size rather than fixed pixels. Some pairs share a value: rowTopA and rowTopC, halfHeightH
 * and halfHeightN, halfWidthT and halfWidthV. The >> 1 halves a size, rounding down for
 * non-negative values; with a width of 240, quarterInsetG is 120 - 88 = 32.
 */
interface PanelOffsets {

    // =========================================================================
    // Offsets derived from the screen dimensions
    // =========================================================================

    int rowTopA = ScreenLayout.screenHeight - 40;
    int columnLeftB = ScreenLayout.screenWidth - 54;
    int rowTopC = ScreenLayout.screenHeight - 40;
    int wideRightD = ScreenLayout.screenWidth - 82 - 35;
    int rowEndE = ScreenLayout.screenHeight - 110 + 45;
    int bottomMarginF = ScreenLayout.screenHeight - 5;

    int quarterInsetG = (ScreenLayout.screenWidth >> 1) - 88;
    int halfHeightH = ScreenLayout.screenHeight >> 1;
    int insetI = ScreenLayout.screenWidth - 72;

    int insetJ = ScreenLayout.screenWidth - 49;
    int insetK = ScreenLayout.screenWidth - 150;
    int fullHeightL = ScreenLayout.screenHeight;
    int heightMinus15M = ScreenLayout.screenHeight - 15;
    int halfHeightN = ScreenLayout.screenHeight >> 1;

    int fullWidthO = ScreenLayout.screenWidth;
    int heightMinus90P = ScreenLayout.screenHeight - 90;
    int widthMinus70Q = ScreenLayout.screenWidth - 70;
    int heightMinus118R = ScreenLayout.screenHeight - 96 - 22;
    int widthMinus22S = ScreenLayout.screenWidth - 22;

    int halfWidthT = ScreenLayout.screenWidth >> 1;
    int widthMinus23U = ScreenLayout.screenWidth - 23;
    int halfWidthV = ScreenLayout.screenWidth >> 1;
}
