// Stand-in for media3's ExoPlayer (media3 not used here, see README): a plain player that reads its item's video
// size with android.media.MediaMetadataRetriever when prepared, tells its listeners, and keeps play/pause state.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private boolean playing;
    private boolean released;

    private ExoPlayer() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    public void prepare() {
        if (released || mediaItem == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(mediaItem.uri);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(mediaItem.uri, new HashMap<>());
            }
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (w != null && h != null) {
                videoSize = new VideoSize(Integer.parseInt(w), Integer.parseInt(h));
                for (Listener listener : listeners) {
                    listener.onVideoSizeChanged(videoSize);
                }
            }
        } catch (RuntimeException ignored) {
            // unreadable source: the size stays unknown
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void play() {
        playing = !released && mediaItem != null;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        released = true;
        listeners.clear();
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }
}
