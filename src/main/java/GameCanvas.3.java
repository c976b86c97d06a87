/*
 * Routes touch events to the shared TouchMenuController and draws HUD sprites, all through static
 * state shared by every instance. Each pointer handler is skipped only while touch is disabled in
 * mode 4, and otherwise sets needsRedraw. The drawing helpers pick sprite frames from the mode,
 * the focused slots and a drag offset, or format a fraction into Sprite2's shared digit buffer.
 * isActionBlocked checks GameEngine.state against a set of screen ids, and resetGame clears the
 * controller's state in one fixed sequence.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics {

    public static TouchMenuController engine;

    public static int[][] cellGrid;

    private static int[][] grid;
    private static int animFrame2;
    public static boolean paused;
    private static int cursorX;
    private static int cursorY;

    public static int gameMode;

    private static int pendingAction;
    public static boolean dirty3;
    public static int itemCount;

    static Sprite2[] sprites;
    private static boolean touchEnabled;

    private static boolean needsRedraw;

    public static Graphics screenGraphics = null;

    public final void pointerPressed(int x, int y) {
        // Input is dropped only when both hold: touch is off and gameMode is 4. In every other
        // mode events pass through even with touch off.
        if (!touchEnabled && gameMode == 4) {
            return;
        }
        engine.firePressed(x, y);
        needsRedraw = true;
    }

    public final void pointerReleased(int x, int y) {
        if (!touchEnabled && gameMode == 4) {
            return;
        }
        engine.releaseAimed(x, y);
        needsRedraw = true;
    }

    public final void pointerDragged(int x, int y) {
        // animFrame2 is set before the gate, so it tracks x even when the drag is then ignored.
        animFrame2 = x;
        if (!touchEnabled && gameMode == 4) {
            return;
        }
        engine.dragAimed(x, y);
        needsRedraw = true;
    }

    private static void drawHud2() {
        if (!TouchMenuController.leftSoftKeyVisible) {
            return;
        }
        // Frame 19 is used in both branches. It becomes 20 when slot 12 is focused and its frame
        // menu is not open, and it is drawn only in modes 14 and 18.
        int offset = 19;
        if (gameMode == 14 || gameMode == 18) {
            offset = 19;
        }
        if (!engine.isFrameMenuOpen(12) && engine.isSlotFocused(12)) {
            offset++;
        }
        if (gameMode == 14 || gameMode == 18) {
            sprites[5].draw(screenGraphics, offset, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Blocked when the state is finished, on a menu screen, or on any listed screen id. Screen 502
     * is blocked unless the flag Integer.MIN_VALUE (the sign bit) is set, and screens 343 to 345
     * are blocked unless isValidLevel holds.
     */
    public static boolean isActionBlocked() {
        if (GameEngine.state.isFinished()) {
            return true;
        }
        if (GameEngine.state.screenId == 233) {
            return true;
        }
        if (GameEngine.state.screenId == 502 && !GameEngine.state.hasFlag(Integer.MIN_VALUE)) {
            return true;
        }
        if (GameEngine.state.screenId == 240) {
            return true;
        }
        if (GameEngine.state.screenId == 267) {
            return true;
        }
        if (TouchMenuController.isMenuScreen()) {
            return true;
        }
        if (GameEngine.state.screenId == 270) {
            return true;
        }
        if (GameEngine.state.screenId == 340) {
            return true;
        }
        if (GameEngine.state.screenId == 342) {
            return true;
        }
        if (GameEngine.state.screenId == 338) {
            return true;
        }
        if (GameEngine.state.screenId == 343 && !isValidLevel()) {
            return true;
        }
        if (GameEngine.state.screenId == 344 && !isValidLevel()) {
            return true;
        }
        if (GameEngine.state.screenId == 345 && !isValidLevel()) {
            return true;
        }
        if (GameEngine.state.screenId == 242) {
            return true;
        }
        if (GameEngine.state.screenId == 243) {
            return true;
        }
        return GameEngine.state.screenId == 244;
    }

    private static void drawSlider(int x, int y, int dragDelta, int count, int spacing, boolean active) {
        if (!isSpecialScreen() && gameMode != 27) {
            return;
        }
        // A negative drag picks a dot, as in dragDelta -30 with cursorX+cursorY 10, which gives
        // index 3 before the clamp. A positive drag gives a negative index, so no dot is
        // highlighted.
        int selected = -dragDelta / (cursorX + cursorY);
        if (selected > count - 1) {
            selected = count - 1;
        }
        int px = x;
        int py = y;
        if (count > 1) {
            // Centres the column on y: with count 3 and spacing 10, the dots sit at y-10, y and
            // y+10.
            py -= spacing * (count - 1) / 2;
        }

        for (int i = 0; i < count; i++) {
            // Frame 62 marks the selected dot and 63 each of the others.
            int frame = (i == selected) ? 62 : 63;
            sprites[3].draw(screenGraphics, frame, px, py, 0, 0, 0);
            py += spacing;
        }
    }

    private static void drawBadge(int slot, int x, int px, int py) {
        // A focused slot shows the next frame after the one passed in.
        if (engine.isSlotFocused(slot)) {
            x++;
        }
        sprites[5].draw(screenGraphics, x, px, py, 0, 0, 0);
    }

    public static void resetGame() {
        // Does nothing until a controller exists; otherwise it runs each reset step and then
        // clears local input with resetInputState.
        if (engine == null) {
            return;
        }
        engine.clearPressState();
        engine.resetDrawState();
        engine.resetSlots();
        engine.clearTouchRegions();
        engine.resetMenu();
        TouchMenuController.refreshGame();
        engine.clearAllSlots();
        TouchMenuController.inSubmenu = false;
        TouchMenuController.rightSoftKeyVisible = false;
        engine.requestRedraw();
        resetInputState();
    }

    public static boolean isSpecialScreen() {
        // True only in modes 12, 8, 21 or 25 when more than three items exist.
        if ((gameMode == 12 || gameMode == 8 || gameMode == 21 || gameMode == 25) && itemCount - 3 > 0) {
            return true;
        }
        return false;
    }

    private static void drawFraction(Graphics graphics, int numerator, int denominator, char separator, int x, int y, int extra, Sprite2 sprite) {
        char[] digits = Sprite2.digitBuffer;
        if (digits == null) {
            digits = new char[33];
            Sprite2.digitBuffer = digits;
        }
        int pos = digits.length - 1;
        boolean negative = numerator < 0;
        // digits are built from negative values so that the minimum int value is handled too
        if (!negative) {
            numerator = -numerator;
        }
        denominator = -denominator;

        // Digits are written right to left from the end of the shared buffer, so the denominator
        // comes first and the text reads numerator/denominator. Each remainder is zero or
        // negative, so 48 minus it gives the digit; for -47, -47 % 10 is -7 and the char is '7'.
        while (denominator <= -10) {
            digits[pos--] = (char) (48 - denominator % 10);
            denominator /= 10;
        }
        digits[pos--] = (char) (48 - denominator);
        digits[pos--] = '/';

        while (numerator <= -10) {
            digits[pos--] = (char) (48 - numerator % 10);
            numerator /= 10;
        }
        digits[pos] = (char) (48 - numerator);
        if (negative) {
            digits[--pos] = '-';
        }

        // The buffer window is set to the new text and restored after the draw, so other users of
        // the shared buffer keep their window. For 3/12, the chars '2', '1', '/', '3' land at
        // indices 32 down to 29 and pos ends at 29.
        int savedStart = Sprite2.bufferStart;
        int savedLength = Sprite2.bufferLength;
        Sprite2.bufferStart = pos;
        Sprite2.bufferLength = 33;
        sprite.draw(graphics, null, Sprite2.digitBuffer, x, y, 24, false, true);
        Sprite2.bufferStart = savedStart;
        Sprite2.bufferLength = savedLength;
    }

    public static void setScrollOffset(int offset) {
        // Records the offset in pendingAction and raises dirty3.
        pendingAction = offset;
        dirty3 = true;
    }
}
