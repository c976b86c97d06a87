import javax.microedition.media.Manager;

final class PlaybackThread implements Runnable {
	boolean running = false;
	static int pendingIndex = -1;
	
	public static void setPendingIndex(int index) {
		pendingIndex = index;
	}
	
	/**
	 * Even if a step throws, the reference is cleared so the next request builds a fresh player.
	 */
	public static void stopPlayer() {
		try {
			if(GameState.bgmPlayer!=null) {
				GameState.bgmPlayer.stop();
				GameState.bgmPlayer.deallocate();
				GameState.bgmPlayer.close();
				GameState.bgmPlayer = null;
			}
		} catch(Exception ex) {
			GameState.bgmPlayer = null;
		}
	}
	
	public final void run() {
		running = true;
		while(running) {
			try {
				if(pendingIndex!=-1) {
					stopPlayer();
					Thread.sleep(50);
					
					if(GameState.bgmPlayer==null) {
						// Rewinds the stream so a replayed track starts from its beginning.
						GameState.soundStreams[pendingIndex].reset();
						GameState.bgmPlayer = Manager.createPlayer(GameState.soundStreams[pendingIndex], GameState.getMimeType(GameState.frameCounts[pendingIndex]));
					}
					
					Thread.sleep(50);
					GameState.bgmPlayer.start();
					pendingIndex = -1;
				} else {
					Thread.sleep(20);
				}
			} catch(Exception ex) {
				// Drops a failed request instead of retrying it on every loop.
				pendingIndex = -1;
			}
		}
	}
}
