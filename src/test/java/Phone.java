import org.microemu.app.Headless;

/**
 * Runs the MIDlet GloftIRO3 headless in MicroEmulator and presses its keys as a player would.
 * Each test class runs in its own JVM (pom.xml), so each starts the game once.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() {
		Thread phone = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftIRO3"});
			}
		});
		phone.setDaemon(true);
		phone.start();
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

	/** Presses and releases a key, holding it for a few frames, then lets the game settle. */
	static void press(int key) throws InterruptedException {
		GloftIRO3.engine.keyPressed(key);
		Thread.sleep(150);
		GloftIRO3.engine.keyReleased(key);
		Thread.sleep(350);
	}
}
