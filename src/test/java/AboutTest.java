/*
 * Opens item 53 of the main menu, checks that its text holds the version, and goes back to the
 * main menu with the right soft key.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsTheMidletVersionAndGoesBack() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(53);
		Phone.expect(21, 3000);
		assertTrue(GameState.currentText, GameState.currentText.indexOf("1.0.0") >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(6, 3000);
	}
}
