// Stand-in for the IJK player's status helper (native renderer, not available here): hands each player state the
// controller reports to the one registered listener, and runs the jobs left waiting for "playing" once it plays.
package ijk.media.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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

    private void tell(Consumer<PlayerStatusListener> event) {
        PlayerStatusListener l = listener;
        if (l != null) {
            event.accept(l);
        }
    }

    public void playerIdle() {
        tell(PlayerStatusListener::onIdle);
    }

    public void playerPreparing() {
        tell(PlayerStatusListener::onPreparing);
    }

    public void playerPrepared() {
        tell(PlayerStatusListener::onPrepared);
    }

    public void playerPlaying() {
        tell(PlayerStatusListener::onPlaying);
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
        tell(PlayerStatusListener::onPause);
    }

    public void playerComplete() {
        tell(PlayerStatusListener::onComplete);
    }

    public void playerStop() {
        tell(PlayerStatusListener::onStop);
    }

    public void playerError(int error) {
        tell(l -> l.onError(error));
    }

    public void playerRenderComplete() {
        tell(PlayerStatusListener::onRenderComplete);
    }

    public void playerSeekComplete() {
        tell(PlayerStatusListener::onSeekComplete);
    }

    public void playerSeekRenderComplete() {
        tell(PlayerStatusListener::onSeekRenderComplete);
    }

    public void playerTimeAxisTFVideoComplete() {
        tell(PlayerStatusListener::onTFVideoCompete);
    }
}
