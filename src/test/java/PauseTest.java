/*
 * Runs one play session through the pause menu: resume, a screen interruption that pauses, the
 * save point, restarts from it and from the level start, quit to the menu, then continue and quit
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void pauseResumeRestartSavePointQuitToMenuAndQuit() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		final Actor player = GameState.player;
		Phone.pause();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(20, 3000);

		// an interruption, such as a call that takes the screen, pauses the game when it comes back
		Display display = Display.getDisplay(GloftIRO3.app);
		// A Form takes the screen from the game canvas; putting the canvas back must land in the
		// pause state 17.
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		display.setCurrent(GloftIRO3.engine);
		Phone.expect(17, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(20, 3000);

		// walking left passes the key prompt of the trigger zone and reaches the save point
		assertFalse(Actor.saveDirty);
		Phone.walkUntil(Phone.LEFT, "the save point", new Phone.Condition() {
			public boolean holds() {
				return Actor.saveDirty;
			}
		});
		// The saved x is a short at offset 2 of saveBuffer; walking 40 past it lets the restart's
		// return be seen.
		final int savedX = MathUtil.readShort(Actor.saveBuffer, 2);
		Phone.walkUntil(Phone.RIGHT, "a walk away from the save point", new Phone.Condition() {
			public boolean holds() {
				return player.posX > savedX + 40;
			}
		});

		Phone.pause();
		// Item 68 with prompt 69 puts the player back at the saved x.
		Phone.choose(68);
		Phone.confirm(69);
		Phone.expect(20, 5000);
		assertEquals(savedX, GameState.player.posX);

		Phone.pause();
		// Item 67 with prompt 67 restarts at x 240.
		Phone.choose(67);
		Phone.confirm(67);
		Phone.expect(20, 5000);
		assertEquals(240, GameState.player.posX);

		Phone.pause();
		Phone.quitToMenu();

		// Item 65 resumes play, so the final quit runs from a fresh session.
		Phone.choose(65);
		Phone.play();
		Phone.pause();
		Phone.choose(55);
		Phone.confirm(21);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == GloftIRO3.app && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() == GloftIRO3.app);
	}
}
