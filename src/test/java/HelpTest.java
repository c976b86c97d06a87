/*
 * Opens the help pages through items 50 and 51, checks that right and left move the shown text id
 * up and down by one, and checks that the right soft key goes back to state 14.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesTurnLeftAndRight() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(50);
		Phone.expect(14, 3000);
		Phone.choose(51);
		Phone.expect(33, 3000);
		assertEquals("115", GameState.currentText);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("117", GameState.currentText);
		Phone.press(Phone.LEFT);
		assertEquals("116", GameState.currentText);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(14, 3000);
	}
}
