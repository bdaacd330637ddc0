// Stand-in for the IJK player's status helper (native renderer, not available here): hands each player state the
// controller reports to the one registered listener, and runs the jobs left waiting for "playing" once it plays.
package ijk.media.player;

import java.util.ArrayList;
import java.util.List;

public class IjkMediaPlayerStatusHelper {
    public interface PlayerStatusListener {
        void onIdle();

        void onPreparing();

        void onPrepared();

        void onPlaying();

        void onPause();

        void onComplete();

        void onStop();

        void onError(int error);

        void onRenderComplete();

        void onSeekComplete();

        void onSeekRenderComplete();

        void onTFVideoCompete();
    }

    private volatile PlayerStatusListener listener;
    private final List<Runnable> waitingForPlaying = new ArrayList<>();

    public boolean isListenerRegister() {
        return listener != null;
    }

    public void registerListener(PlayerStatusListener listener) {
        this.listener = listener;
    }

    public void unRegisterListener() {
        listener = null;
    }

    public void soundWaitForPlaying(Runnable task) {
        waitForPlaying(task);
    }

    public void realTimeSpeechWaitForPlaying(Runnable task) {
        waitForPlaying(task);
    }

    private void waitForPlaying(Runnable task) {
        synchronized (waitingForPlaying) {
            waitingForPlaying.add(task);
        }
    }

    public void playerIdle() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onIdle();
        }
    }

    public void playerPreparing() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onPreparing();
        }
    }

    public void playerPrepared() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onPrepared();
        }
    }

    public void playerPlaying() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onPlaying();
        }
        List<Runnable> tasks;
        synchronized (waitingForPlaying) {
            tasks = new ArrayList<>(waitingForPlaying);
            waitingForPlaying.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public void playerPause() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onPause();
        }
    }

    public void playerComplete() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onComplete();
        }
    }

    public void playerStop() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onStop();
        }
    }

    public void playerError(int error) {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onError(error);
        }
    }

    public void playerRenderComplete() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onRenderComplete();
        }
    }

    public void playerSeekComplete() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onSeekComplete();
        }
    }

    public void playerSeekRenderComplete() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onSeekRenderComplete();
        }
    }

    public void playerTimeAxisTFVideoComplete() {
        PlayerStatusListener l = listener;
        if (l != null) {
            l.onTFVideoCompete();
        }
    }
}
