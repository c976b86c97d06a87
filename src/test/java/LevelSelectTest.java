/*
 * Steps through the level-select menus, checking each state reached, until item 38 starts track 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void levelSelectPlaysTheChosenTrack() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(124);
		Phone.expect(8, 3000);
		Phone.choose(28);
		Phone.expect(7, 3000);
		Phone.choose(31);
		Phone.expect(10, 3000);
		Phone.choose(38);
		Phone.play();
		assertEquals(0, GameState.currentTrack);
	}
}
