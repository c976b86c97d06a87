/*
 * Starts and quits a game so that a save exists, then goes through item 124 to the character
 * choice, where prompt 25 must be confirmed before track 0 plays.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterChoiceTest {
	@Test
	public void newGameWithCharacterChoiceAsksBeforeOverwritingTheSave() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		Phone.pause();
		Phone.quitToMenu();
		Phone.choose(124);
		Phone.expect(8, 3000);
		Phone.choose(45);
		Phone.expect(7, 3000);
		Phone.choose(31);
		Phone.confirm(25);
		Phone.play();
		assertEquals(0, GameState.currentTrack);
	}
}
