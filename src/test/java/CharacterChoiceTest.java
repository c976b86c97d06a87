import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterChoiceTest {
	@Test
	public void newGameWithCharacterChoiceAsksBeforeOverwritingTheSave() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		Phone.press(Phone.LEFT_SOFT);
		Phone.expect(17, 3000);
		Phone.choose(36);
		Phone.confirm(70);
		Phone.expect(6, 10000);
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
