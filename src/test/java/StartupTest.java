/*
 * Walks startup through states 2, 3, 5 and 6 with time limits, and checks that LEFT_SOFT at state
 * 3 turns on both effects and music.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
	@Test
	public void logosThenTheSoundQuestionThenTitleAndMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.waitState(2, 10000));
		Phone.expect(3, 30000);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameState.effectsOn && GameState.musicOn);
		Phone.expect(5, 5000);
		Phone.press(Phone.FIRE);
		Phone.expect(6, 5000);
	}
}
