import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	@Test
	public void finishingTrackSixShowsTheEndingAndHandsOverToTheOutsideModule() throws Exception {
		Phone.startToMainMenu();
		CheatTest.type(Phone.NUM0, Phone.NUM2, Phone.NUM2, Phone.NUM4, Phone.NUM4, Phone.NUM0, Phone.POUND, Phone.STAR);
		Phone.press(Phone.FIRE);
		Phone.choose(124);
		Phone.choose(28);
		Phone.choose(31);
		Phone.choose(44);
		Phone.play();
		assertEquals(6, GameState.currentTrack);
		Phone.walkToExit();
		// results, the ending's message, the About text and the closing page
		while (GameState.currentState != 26 && GameState.currentState != 6) {
			Phone.press(Phone.FIRE);
		}
		assertTrue(Phone.visited(27) && Phone.visited(21));
		// finishing the last track with the first character unlocks the second
		assertEquals(1, GameState.bonusCount);
		Phone.press(Phone.FIRE);
		Phone.expect(12, 3000);
		Phone.press(Phone.FIRE);
		Phone.expect(6, 10000);
	}
}
