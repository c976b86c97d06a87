import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
	/** Walks into the spike trap until the player dies, closing the prompts met on the way. */
	static void dieOnTheSpikes() throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		GloftIRO3.engine.keyPressed(Phone.RIGHT);
		while (GameState.currentState == 20 && System.currentTimeMillis() < end) {
			if (GameState.soundOn) {
				GloftIRO3.engine.keyReleased(Phone.RIGHT);
				Phone.press(Phone.FIRE);
				GloftIRO3.engine.keyPressed(Phone.RIGHT);
			}
			Thread.sleep(50);
		}
		GloftIRO3.engine.keyReleased(Phone.RIGHT);
		Phone.expect(27, 1000);
		Phone.waitFor("the death prompt", new Phone.Condition() {
			public boolean holds() {
				return GameState.soundOn && GameState.actionCode == 71;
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
