/*
 * Polls for a requested sound index and swaps GameState's shared background player: it stops the
 * old player, builds a new one from the stored stream, then starts it.
 */
import javax.microedition.media.Manager;

final class PlaybackThread implements Runnable {
	boolean running = false;
	static volatile int pendingIndex = -1;
	
	public static synchronized void setPendingIndex(int index) {
		pendingIndex = index;
	}
	
	private static synchronized void clearPendingIndex(int index) {
		// Clears only if the index is unchanged, so an index posted during setup still plays.
		if(pendingIndex==index) {
			pendingIndex = -1;
		}
	}
	
	public static void stopPlayer() {
		try {
			if(GameState.bgmPlayer!=null) {
				GameState.bgmPlayer.stop();
				GameState.bgmPlayer.deallocate();
				GameState.bgmPlayer.close();
				GameState.bgmPlayer = null;
			}
		} catch(Exception ex) {
			// Drops the reference even when teardown throws, so a fresh player gets built.
			GameState.bgmPlayer = null;
		}
	}
	
	public final void run() {
		running = true;
		while(running) {
			int idx = -1;
			try {
				idx = pendingIndex;
				if(idx!=-1) {
					stopPlayer();
					Thread.sleep(50);
					
					if(GameState.bgmPlayer==null) {
						GameState.soundStreams[idx].reset();
						GameState.bgmPlayer = Manager.createPlayer(GameState.soundStreams[idx], GameState.getMimeType(GameState.frameCounts[idx]));
					}
					
					Thread.sleep(50);
					GameState.bgmPlayer.start();
					clearPendingIndex(idx);
				} else {
					Thread.sleep(20);
				}
			} catch(Exception ex) {
				// A failed request is dropped rather than retried forever.
				clearPendingIndex(idx);
			}
		}
	}
}
