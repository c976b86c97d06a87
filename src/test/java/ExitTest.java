/*
 * Backs out of the main menu, confirms prompt 21, and polls for up to five seconds until
 * MicroEmulator no longer reports GloftIRO3.app as the current MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void backOnTheMainMenuAsksAndEndsTheMidlet() throws Exception {
		Phone.startToMainMenu();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.confirm(21);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == GloftIRO3.app && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() == GloftIRO3.app);
	}
}
