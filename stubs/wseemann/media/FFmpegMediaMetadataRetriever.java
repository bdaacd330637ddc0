// Stand-in for wseemann's FFmpegMediaMetadataRetriever (native): hands on to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void mySetDataSource(String path) {
        retriever.setDataSource(path);
    }

    /** timeUs < 0 takes any frame (the key frame at the start); the frame is scaled to width x height. */
    public Bitmap getScaledFrameAtTime(long timeUs, int width, int height) {
        Bitmap frame = retriever.getFrameAtTime(Math.max(timeUs, 0));
        if (frame == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(frame, width, height, true);
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
