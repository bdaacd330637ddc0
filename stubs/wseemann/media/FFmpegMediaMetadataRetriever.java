// Stand-in for wseemann's FFmpegMediaMetadataRetriever (native): hands on to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void mySetDataSource(String path) {
        retriever.setDataSource(path);
    }

    /** timeUs < 0 takes any frame (the first key frame); the frame is scaled to width x height. */
    public Bitmap getScaledFrameAtTime(long timeUs, int width, int height) {
        Bitmap frame = timeUs < 0 ? retriever.getFrameAtTime() : retriever.getFrameAtTime(timeUs);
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
