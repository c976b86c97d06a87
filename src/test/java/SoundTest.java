/*
 * Starts with sound declined, then toggles music and effects from a menu and checks when a
 * background player exists. The helpers poll shared GameState and PlaybackThread fields every 20
 * ms for up to 3 seconds, because the player is built and closed on another thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	/** Waits until PlaybackThread has taken the request and built a player for it. */
	static void awaitPlayer(int track) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		// A pendingIndex of -1 with a non-null player shows that the request was taken, so a
		// player left from an earlier request alone does not end the wait.
		while (!(PlaybackThread.pendingIndex == -1 && GameState.bgmPlayer != null) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(track, GameState.lastTrack);
		assertTrue(GameState.bgmPlayer != null);
	}

	/** Closing a player takes the device a moment. */
	static void awaitStopped() throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (GameState.bgmPlayer != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNull(GameState.bgmPlayer);
	}

	@Test
	public void musicAndEffectsPlayOnlyWhileEnabled() throws Exception {
		Phone.start();
		Phone.expect(3, 30000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(5, 5000);
		// RIGHT_SOFT at the sound question leaves both flags off, unlike LEFT_SOFT in StartupTest.
		assertFalse(GameState.effectsOn || GameState.musicOn);
		Phone.press(Phone.FIRE);
		Phone.expect(6, 5000);
		Phone.choose(50);
		Phone.expect(14, 3000);
		assertNull(GameState.bgmPlayer);

		Phone.choose(12);
		assertTrue(GameState.musicOn);
		awaitPlayer(0);
		Phone.press(Phone.FIRE);
		assertFalse(GameState.musicOn);
		awaitStopped();

		Phone.choose(11);
		assertTrue(GameState.effectsOn);
		// Turning on effects alone still builds a player, with lastTrack 20.
		awaitPlayer(20);
	}
}
