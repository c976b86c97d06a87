/*
 * Writes a 20-byte IM3_COMMON record over the saved one, then chooses 65 and plays, and expects
 * the current track to be 0 and the record to have grown to 83 bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsRecordTest {
	@Test
	public void aRecordShorterThanItsLayoutIsRewrittenAndContinueStartsAtTrackZero() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		Phone.pause();
		Phone.quitToMenu();

		// Bytes 0 and 7 are set, so only the record's length differs from what the last assertion
		// expects.
		byte[] shortRecord = new byte[20];
		shortRecord[0] = 1;
		shortRecord[7] = 3;
		MathUtil.writeRecord("IM3_COMMON", shortRecord);
		Phone.choose(65);
		Phone.play();
		assertEquals(0, GameState.currentTrack);
		assertEquals(83, MathUtil.readRecord("IM3_COMMON").length);
	}
}
