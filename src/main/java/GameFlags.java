/**
 * Records once, when the interface is initialized, whether Settings.paused was false.
 */
interface GameFlags {
    boolean notPaused = !Settings.paused;
}
