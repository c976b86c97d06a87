/*
 * Checks that options opened from pause go back to pause, then resets the progress after a
 * completed level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsFromPauseReturnToPauseAndResetProgressClearsTheSettingsRecord() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		Phone.pause();
		Phone.choose(50);
		Phone.expect(14, 3000);
		// The right soft key goes back one step each time: from options to pause (17), then from
		// pause to play (20).
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(17, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(20, 3000);
		Phone.walkToExit();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(6, 10000);
		// Finishing a level sets byte 8 to 1; the reset below must clear it, along with byte 12.
		assertEquals(1, MathUtil.readRecord("IM3_COMMON")[8]);

		Phone.choose(50);
		Phone.expect(14, 3000);
		Phone.choose(56);
		Phone.confirm(59);
		byte[] settings = MathUtil.readRecord("IM3_COMMON");
		assertEquals(0, settings[8]);
		assertEquals(0, settings[12]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(6, 3000);
		// After the reset, the main menu's first item is 84, the new-game item the other tests
		// choose.
		assertEquals(84, GameState.itemCodes[0]);
	}
}
