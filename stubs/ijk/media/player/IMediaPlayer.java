// Stand-in for the IJK player's IMediaPlayer interface (native renderer, not available here): the calls the app makes.
package ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

import ijk.media.player.misc.ITrackInfo;

public interface IMediaPlayer {
    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void myReset();

    boolean isPlaying();

    void seekTo(long msec);

    void mySeekTo(long msec, String videoName);

    long getCurrentPosition();

    long getDuration();

    float getSpeed();

    void setSpeed(float speed);

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarNum();

    int getVideoSarDen();

    void setVolume(float left, float right);

    void setDisplay(SurfaceHolder holder);

    void setAudioStreamType(int streamType);

    void setScreenOnWhilePlaying(boolean screenOn);

    boolean GetCurrentFrame(Bitmap bitmap);

    ITrackInfo[] getTrackInfo();

    void setVideoStreamSelected(int index, boolean selected);

    void setAudioStreamSelected(String url, boolean selected);

    void setSubtitleStreamSelected(String url, boolean selected);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnTimeAisTFVideoCompletionListener(OnTimeAisTFVideoCompletionListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnLogListener(OnLogListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnTimeAisTFVideoCompletionListener {
        void onTimeAxisTFVideoCompletion(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnLogListener {
        void onLog(int what, String info);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }
}
