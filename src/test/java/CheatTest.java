/*
 * Types key codes on the main menu and on the pause menu and checks what each code changes in
 * GameState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	/**
	 * Sends each key in order through Phone.press, so each one gets its hold and settle time;
	 * EndingTest reuses this helper.
	 */
	static void type(int... keys) throws InterruptedException {
		for (int key : keys) {
			Phone.press(key);
		}
	}

	@Test
	public void codesOnTheMainMenuAndOnThePauseMenu() throws Exception {
		Phone.startToMainMenu();
		// The same code ending in 0 instead of * must leave levelCompleted false.
		type(Phone.NUM0, Phone.NUM2, Phone.NUM2, Phone.NUM4, Phone.NUM4, Phone.NUM0, Phone.POUND, Phone.NUM0);
		assertFalse(GameState.levelCompleted);
		type(Phone.NUM0, Phone.NUM2, Phone.NUM2, Phone.NUM4, Phone.NUM4, Phone.NUM0, Phone.POUND, Phone.STAR);
		assertTrue(GameState.levelCompleted);
		Phone.press(Phone.FIRE);
		Phone.choose(124);
		Phone.choose(28);
		Phone.choose(31);
		Phone.expect(10, 3000);
		Phone.choose(41);
		Phone.play();
		assertEquals(3, GameState.currentTrack);

		Phone.pause();
		// From the pause menu, this code sets cheatFound.
		type(Phone.NUM0, Phone.NUM0 + 1, Phone.NUM0 + 3, Phone.NUM0 + 7, Phone.NUM0 + 9, Phone.NUM0, Phone.POUND, Phone.STAR);
		assertTrue(GameState.cheatFound);
		type(Phone.NUM0, Phone.NUM2, Phone.NUM4, Phone.NUM4, Phone.NUM2, Phone.NUM0, Phone.POUND, Phone.STAR);
		// A different code ends the level, reaching state 32, the state walkToExit waits for.
		Phone.expect(32, 3000);
	}
}
