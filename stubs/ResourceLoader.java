import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside module the game hands over to from its main menu (items 46 and 47)
 * and after the ending (state 12). The module itself is not part of this project. This stand-in
 * reports the feature as present, shows the message it is given on a plain screen, and leaves
 * when it receives the confirm code (25) or the back code (26).
 */
final class ResourceLoader {
	private static String message = "";

	static void init(Object midlet, Object display, int width, int height) {
	}

	static boolean hasContinue() {
		return true;
	}

	static boolean hasExtra() {
		return true;
	}

	static boolean isReady() {
		return true;
	}

	static void showMessage(String text, int type) {
		message = text;
	}

	/**
	 * Handles one key code of the module; true once the module is left.
	 */
	static boolean loadStage(int code) {
		return code == 25 || code == 26;
	}

	static void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0xFFFFFF);
		g.drawString(message, 4, 4, Graphics.TOP | Graphics.LEFT);
	}

	static void prepareExtra() {
	}

	static void showExtra(Graphics g) {
		draw(g);
	}
}
