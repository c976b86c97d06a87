/*
 * Item 84 on the main menu must load track 0 with a player whose actor type is 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameLoadsAndPlaysTrackZero() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		assertEquals(0, GameState.currentTrack);
		assertEquals(0, GameState.player.actorType);
	}
}
