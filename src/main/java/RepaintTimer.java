/**
 * Runs GameEngine's timer tick about once a second while GameEngine.running stays true, and
 * ignores any interruption of the sleep.
 */
final class RepaintTimer implements Runnable {

    public final void run()
    {
        while(GameEngine.running)
        {
            GameEngine.onTimerTick();
            try
            {
                Thread.sleep(1000L);
            } catch(Exception exception) { }
        }
    }
}
