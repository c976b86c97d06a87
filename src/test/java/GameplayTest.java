import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameplayTest {
	static Actor enemy() {
		return SpriteUpdater.getSprite(2);
	}

	@Test
	public void playerMovesFightsTakesDamageAndUsesPromptsDialogueAndDoors() throws Exception {
		Phone.startToMainMenu();
		Phone.choose(124);
		Phone.choose(28);
		Phone.choose(31);
		Phone.choose(38);
		Phone.play();
		Actor player = GameState.player;
		int startX = player.posX;

		// on the left a trigger zone opens a key prompt; pressed in time, a text and a dialogue follow
		GloftIRO3.engine.keyPressed(Phone.LEFT);
		Phone.waitFor("the key prompt", new Phone.Condition() {
			public boolean holds() {
				return GameState.menuOpen;
			}
		});
		GloftIRO3.engine.keyReleased(Phone.LEFT);
		assertTrue(player.posX < startX);
		Phone.press(Phone.NUM0 + 5);
		Phone.waitFor("the text prompt", new Phone.Condition() {
			public boolean holds() {
				return GameState.promptShown;
			}
		});
		assertEquals("1028", GameState.statusText);
		Phone.press(Phone.FIRE);
		Phone.expect(31, 3000);
		while (GameState.currentState == 31) {
			Phone.press(Phone.FIRE);
		}
		Phone.expect(20, 1000);

		// the player goes back towards the enemy on the right and shoots it
		while (player.posX < 280) {
			Phone.hold(Phone.RIGHT, 60);
		}
		Thread.sleep(500);
		Phone.press(Phone.FIRE);
		Phone.waitFor("a hit on the enemy", new Phone.Condition() {
			public boolean holds() {
				return enemy().getHealth() < enemy().spawnParams[10];
			}
		});

		// the spike trap hurts the player, and the HUD shows the health it has left
		GloftIRO3.engine.keyPressed(Phone.RIGHT);
		Phone.waitFor("damage", new Phone.Condition() {
			public boolean holds() {
				return GameState.player.getHealth() < 640;
			}
		});
		GloftIRO3.engine.keyReleased(Phone.RIGHT);
		Thread.sleep(300);
		assertEquals(player.getHealth(), GameState.batteryLevel);

		// the door beside the trap takes the player to the door on the far left
		while (player.posX > 350) {
			Phone.hold(Phone.LEFT, 60);
		}
		Phone.press(Phone.NUM0);
		Phone.expect(20, 3000);
		assertTrue(Phone.visited(28));
		assertTrue(player.posX < 100);

		// shots and moves aimed left or upward go that way: cos of a half turn and sin of a
		// negative quarter turn are -1
		assertEquals(-256, MathUtil.cos(MathUtil.halfTurn));
		assertEquals(-256, MathUtil.sin(-MathUtil.quarterTurn));
	}
}
