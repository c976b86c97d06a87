/*
 * Dies on the spike trap twice: fire on the death prompt restarts play with health 640 at x 240,
 * and the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
	/** Walks into the spike trap until the player dies. */
	static void dieOnTheSpikes() throws InterruptedException {
		// Holds right until the game enters state 27; walkUntil also closes the prompts met on the
		// way.
		Phone.walkUntil(Phone.RIGHT, "death", new Phone.Condition() {
			public boolean holds() {
				return GameState.currentState == 27;
			}
		});
		// Prompt 71 must be showing before a key answers it.
		Phone.waitFor("the death prompt", new Phone.Condition() {
			public boolean holds() {
				return GameState.promptShown && GameState.actionCode == 71;
			}
		});
	}

	@Test
	public void deathOffersARetryOrTheWayBackToTheMenu() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(84);
		Phone.play();
		dieOnTheSpikes();
		Phone.press(Phone.FIRE);
		Phone.expect(20, 5000);
		assertEquals(640, GameState.player.getHealth());
		assertEquals(240, GameState.player.posX);

		dieOnTheSpikes();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.expect(6, 10000);
	}
}
