import org.microemu.app.Headless;

/**
 * Runs the MIDlet GloftIRO3 headless in MicroEmulator and presses its keys as a player would.
 * Each test class runs in its own JVM (pom.xml), so each starts the game once.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int NUM0 = 48, NUM2 = 50, NUM4 = 52, POUND = 35, STAR = 42;

	static void start() {
		start("src/main/jad/GloftIRO3.jad");
	}

	/** Starts the game with the MIDlet properties of the given descriptor. */
	static void start(final String descriptor) {
		Thread phone = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftIRO3",
						"--propertiesjad", descriptor});
			}
		});
		phone.setDaemon(true);
		phone.start();
		// short states, such as the few frames of a door, are seen by watching every state
		Thread watch = new Thread(new Runnable() {
			public void run() {
				while (true) {
					visited.add(new Integer(GameState.currentState));
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		watch.setDaemon(true);
		watch.start();
	}

	static final java.util.Set<Integer> visited = java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>());

	static boolean visited(int state) {
		return visited.contains(new Integer(state));
	}

	/** Starts the game and answers the sound question with yes, up to the main menu. */
	static void startToMainMenu() throws InterruptedException {
		start();
		expect(3, 30000);
		press(LEFT_SOFT);
		expect(5, 5000);
		press(FIRE);
		expect(6, 5000);
	}

	/** Waits until the game is in the given state; false if it does not get there in time. */
	static boolean waitState(int state, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (GameState.currentState != state) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	static void expect(int state, long millis) throws InterruptedException {
		if (!waitState(state, millis)) {
			throw new AssertionError("state " + state + " expected, the game is in " + GameState.currentState);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(what + " expected in state " + GameState.currentState);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, holding it for a few frames, then lets the game settle. */
	static void press(int key) throws InterruptedException {
		hold(key, 150);
		Thread.sleep(350);
	}

	static void hold(int key, long millis) throws InterruptedException {
		GloftIRO3.engine.keyPressed(key);
		Thread.sleep(millis);
		GloftIRO3.engine.keyReleased(key);
	}

	/** Moves the cursor of the open menu down to the item with the given text id and selects it. */
	static void choose(int item) throws InterruptedException {
		for (int i = 0; i < 10 && GameState.itemCodes[GameState.cursorIndex] != item; i++) {
			press(DOWN);
		}
		if (GameState.itemCodes[GameState.cursorIndex] != item) {
			throw new AssertionError("no item " + item + " in the menu of state " + GameState.currentState);
		}
		press(FIRE);
	}

	/** Confirms the open prompt with yes. */
	static void confirm(int prompt) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!(GameState.promptShown && GameState.actionCode == prompt) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		if (!(GameState.promptShown && GameState.actionCode == prompt)) {
			throw new AssertionError("prompt " + prompt + " expected in state " + GameState.currentState);
		}
		press(LEFT_SOFT);
	}

	static void pause() throws InterruptedException {
		press(LEFT_SOFT);
		expect(17, 3000);
	}

	/** From the pause menu, quits the level to the main menu. */
	static void quitToMenu() throws InterruptedException {
		choose(36);
		confirm(70);
		expect(6, 10000);
	}

	/** From the loading screen of a level, waits for the level and starts playing it. */
	static void play() throws InterruptedException {
		waitFor("the loading screen", new Condition() {
			public boolean holds() {
				return GameState.currentState == 4 || GameState.currentState == 20;
			}
		});
		long end = System.currentTimeMillis() + 20000;
		while (GameState.currentState == 4 && System.currentTimeMillis() < end) {
			press(FIRE);
		}
		expect(20, 1000);
	}

	/** Holds a direction key until the condition holds, closing the prompts met on the way. */
	static void walkUntil(int key, String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		GloftIRO3.engine.keyPressed(key);
		while (GameState.currentState == 20 && !condition.holds() && System.currentTimeMillis() < end) {
			if (GameState.promptShown) {
				GloftIRO3.engine.keyReleased(key);
				press(FIRE);
				GloftIRO3.engine.keyPressed(key);
			}
			Thread.sleep(50);
		}
		GloftIRO3.engine.keyReleased(key);
		Thread.sleep(200);
		if (!condition.holds()) {
			throw new AssertionError(what + " expected in state " + GameState.currentState);
		}
	}

	/** Walks the player left to the level's exit, which completes the level. */
	static void walkToExit() throws InterruptedException {
		walkUntil(LEFT, "the end of the level", new Condition() {
			public boolean holds() {
				return GameState.currentState == 32;
			}
		});
	}
}
