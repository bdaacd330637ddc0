// Stand-in for media3's Player (media3 not used here, see README): the listener the app implements.
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onVideoSizeChanged(VideoSize videoSize) {
        }
    }
}
