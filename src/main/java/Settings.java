/**
 * Device settings read by GameFlags.
 */
final class Settings {
	/**
	 * True on devices whose confirm key is the left soft key, so the soft-key labels are not
	 * swapped.
	 */
	static boolean paused = true;
}
