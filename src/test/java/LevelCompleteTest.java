/*
 * Walks track 0 to its exit, presses fire twice through to track 1, and checks both records: byte
 * 7 of IM3_COMMON is 1 and IM3_RECORD exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void resultsSaveTheProgressAndGoOnToTheNextTrack() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		Phone.walkToExit();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.play();
		assertEquals(1, GameState.currentTrack);
		assertEquals(1, MathUtil.readRecord("IM3_COMMON")[7]);
		assertNotNull(MathUtil.readRecord("IM3_RECORD"));
	}
}
