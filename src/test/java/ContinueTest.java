/*
 * Finishes track 0, returns to the main menu, and checks that byte 7 of IM3_COMMON is 1 and that
 * item 65 resumes play on track 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueResumesTheTrackSavedInTheSettingsRecord() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		Phone.walkToExit();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(6, 10000);
		assertEquals(1, MathUtil.readRecord("IM3_COMMON")[7]);
		Phone.choose(65);
		Phone.play();
		assertEquals(1, GameState.currentTrack);
	}
}
