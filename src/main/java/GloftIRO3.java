/*
 * Serves as the MIDlet entry point: startApp builds and initializes a single GameState on the
 * first start and resumes it on every start, while pause and destroy forward to GameState's static
 * pause and shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIRO3 extends MIDlet {
    public static GameState engine;
    public static GloftIRO3 app;

    public GloftIRO3() {
        app = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new GameState(this, Display.getDisplay(this));
            engine.initialize();
        }
        engine.resume();
    }

    public final void pauseApp() {
        GameState.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameState.shutdown();
        }
    }
}
