/*
 * Plays audio tracks from a resource pack through the MIDP media Player, with a background worker
 * thread draining a small command queue. loadTrack buffers a pack entry and its MIME type into a
 * numbered slot. queuePlay and queueStop write commands under the class lock, and run takes them
 * in order and calls playTrack or stopPlayer. All state is static and shared between callers and
 * the worker. init must run first, because the slot arrays and the queue are created there.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AudioPlayer implements Runnable, AudioControl {
    private static Player player = null;
    private static ByteArrayInputStream[] streams;
    private static String[] mimeTypes = null;
    private static int[] commands;
    /**
     * Index of the track the current player was built for; it starts at -2 and becomes -1 after
     * stopPlayer, so neither value matches a real slot.
     */
    static int currentIndex = -2;
    private static int queueSize = 0;
    private static int[] commandParams;
    private static Thread thread;
    private static boolean loop;
    private static AudioPlayer instance;
    /**
     * Priority of the last accepted play request; while a track is playing, any request with an
     * equal or higher number is dropped.
     */
    private static int priorityThreshold = 1000;

    /**
     * Allocates 33 track slots and a 20-entry command queue, then starts the worker thread that
     * drains the queue.
     */
    static void init(int unused) {
        mimeTypes = new String[33];
        streams = new ByteArrayInputStream[33];
        commands = new int[20];
        commandParams = new int[20];
        instance = new AudioPlayer();
        thread = new Thread(instance);
        thread.start();
    }

    static boolean isPlaying() {
        try {
            // 400 is Player.STARTED
            if (player == null || player.getState() != 400) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads pack entry index into an in-memory stream stored in the same slot, then reads the MIME
     * string that follows at the pack cursor; an empty string falls back to audio/mpeg.
     */
    static void loadTrack(String path, int index) {
        if (index < 0) return;
        GameEngine.openPack(path);
        streams[index] = new ByteArrayInputStream(GameEngine.readPackEntry(index));
        mimeTypes[index] = GameEngine.readPackString(GameEngine.packCursor);
        if ("".equals(mimeTypes[index])) mimeTypes[index] = "audio/mpeg";
        GameEngine.closePack();
    }

    static boolean isLoaded(int index) {
        if (index < 0) return false;
        if (streams == null || index >= streams.length || streams[index] == null) return false;
        return true;
    }

    static void unloadTrack(int index) {
        if (index >= 0 && index < streams.length) {
            mimeTypes[index] = null;
            streams[index] = null;
        }
    }

    static synchronized void queuePlay(int index, boolean loopFlag, int priority) {
        // Example: with a threshold of 5 set by a playing track, priority 7 is dropped, while
        // priority 3 is accepted and lowers the threshold to 3.
        if (isPlaying() && priority >= priorityThreshold) return;
        // queueSize never goes below 0, so this always resets it, and the new command overwrites
        // slot 0, replacing any command the worker has not yet taken.
        if (queueSize >= 0) queueSize = 0;
        if (commands != null) {
            priorityThreshold = priority;
            commands[queueSize] = 1;
            commandParams[queueSize] = index;
        }
        queueSize++;
        // The loop flag is shared rather than stored per command, and the worker reads it only
        // when it executes the play.
        loop = loopFlag;
    }

    private static void playTrack(int index, boolean loopFlag) {
        if (index < 0) return;
        if (streams == null) return;
        if (streams[index] == null) return;
        if (mimeTypes[index].compareTo("") == 0) return;
        try {
            // A new player is built only when none exists, a different index is requested, or the
            // current player has left the STARTED state; otherwise the running track keeps
            // playing.
            if (player == null || currentIndex != index || player.getState() != 400) {
                stopPlayer();
                // Rewinds the buffered data so that a track which played before starts again from
                // its first byte.
                streams[index].reset();
                player = Manager.createPlayer(streams[index], mimeTypes[index]);
                if (player != null) {
                    // Looping is approximated by 100 repetitions.
                    player.setLoopCount(loopFlag ? 100 : 1);
                    player.start();
                }
                currentIndex = index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static final synchronized void queueStop() {
        if (queueSize >= 0) queueSize = 0;
        if (commands != null) {
            commands[queueSize] = 2;
            commandParams[queueSize] = -1;
        }
        queueSize++;
    }

    static final void stopPlayer() {
        try {
            if (player == null) return;
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            // No slot matches -1, so the next playTrack call always builds a new player.
            currentIndex = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker loop: takes slot 0, shifts the queue left and clears freed slots to 0 and -1, then
     * executes the taken command.
     */
    public final void run() {
        while (thread != null) {
            boolean handled = false;
            int cmd;
            int param;
            // The take and the shift run under the same class lock that queuePlay and queueStop
            // hold, so the worker never reads a half-written command.
            synchronized (AudioPlayer.class) {
                cmd = commands[0];
                param = commandParams[0];
                if (commands != null && queueSize > 0) {
                    for (int i = 1; i < queueSize; i++) {
                        commands[i - 1] = commands[i];
                        commands[i] = 0;
                        commandParams[i - 1] = commandParams[i];
                        commandParams[i] = -1;
                    }
                    queueSize--;
                    if (queueSize == 0) {
                        commands[0] = 0;
                        commandParams[0] = -1;
                    }
                }
            }
            switch (cmd) {
                case 2:
                // Commands 2 and 3 both stop the player.
                case 3:
                    handled = true;
                    stopPlayer();
                    break;
                case 1:
                    handled = true;
                    playTrack(param, loop);
                    break;
            }
            // Sleeps 20 ms only when no command was handled, so queued commands run back to back
            // while an empty queue is polled about fifty times a second.
            if (!handled) {
                try {
                    Thread.sleep(20L);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void restartThread() {
        // Only a finished thread is replaced by a new one; a running one is left alone.
        if (thread == null || thread.isAlive()) return;
        thread = new Thread(instance);
        thread.start();
    }
}
