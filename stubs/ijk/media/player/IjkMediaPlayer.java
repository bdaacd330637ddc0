// Stand-in for the IJK player (native renderer, not available here): a plain player that follows the player states
// (idle, prepared on the main looper, playing with a position that runs with the clock, paused, completed, stopped)
// and calls the listeners the app sets. An http(s) source is really read (prepared when it answers, an error when it
// can't be had; its bytes give the TCP speed); nothing is decoded, so the video size stays 0.
package ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import ijk.media.player.misc.ITrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    private static volatile boolean ijkPlayerLoad;

    private static final Timer timer = new Timer("IjkMediaPlayer", true);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Uri uri;
    private volatile boolean stopped;
    private volatile boolean playing;
    private volatile boolean prepared;
    private long basePosition;
    private long playStartTime;
    private long duration;
    private float speed = 1.0f;
    private String recordPath;
    private final AtomicLong readBytes = new AtomicLong();
    private long lastSpeedTime = now();

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnInfoListener onInfoListener;
    private OnLogListener onLogListener;

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void loadIjkPlayer() {
        ijkPlayerLoad = true;
    }

    public static void unloadIjkPlayer() {
        ijkPlayerLoad = false;
    }

    public static boolean isIjkPlayerLoad() {
        return ijkPlayerLoad;
    }

    /** A local file must exist; other sources are taken as given. */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (uri == null || uri.toString().isEmpty()) {
            throw new IllegalArgumentException("no data source");
        }
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
            throw new IOException("no such file: " + uri.getPath());
        }
        this.uri = uri;
        stopped = false;
    }

    @Override
    public void prepareAsync() {
        final Uri source = uri;
        if ("http".equals(source.getScheme()) || "https".equals(source.getScheme())) {
            Thread reader = new Thread(() -> readStream(source), "IjkMediaPlayer-stream");
            reader.setDaemon(true);
            reader.start();
        } else {
            handler.post(() -> prepared(source));
        }
    }

    /** An HTTP source is opened as a real player would: prepared once it answers, an error if it can't be had. */
    private void readStream(Uri source) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            handler.post(() -> prepared(source));
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream()) {
                int n;
                while (source == uri && !stopped && (n = in.read(buffer)) > 0) {
                    readBytes.addAndGet(n);
                }
            }
        } catch (IOException e) {
            handler.post(() -> {
                if (source == uri && onErrorListener != null) {
                    onErrorListener.onError(this, 1, -1004);
                }
            });
        }
    }

    private void prepared(Uri source) {
        if (source != uri) {
            return;
        }
        prepared = true;
        basePosition = 0;
        if (onLogListener != null) {
            onLogListener.onLog(20001, "prepared " + source);
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    @Override
    public synchronized void start() {
        if (!prepared || playing) {
            return;
        }
        playStartTime = now();
        playing = true;
        if (onInfoListener != null) {
            handler.post(() -> onInfoListener.onInfo(this, 3, 0));
        }
        scheduleCompletion();
    }

    /** Wall-clock ms: the video plays in real time, whatever the looper's clock does. */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private void scheduleCompletion() {
        if (duration <= 0 || speed <= 0) {
            return;
        }
        long left = (long) ((duration - getCurrentPosition()) / speed);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(IjkMediaPlayer.this::checkCompletion);
            }
        }, Math.max(left, 0));
    }

    private synchronized void checkCompletion() {
        if (playing && duration > 0 && getCurrentPosition() >= duration) {
            basePosition = duration;
            playing = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(this);
            }
        }
    }

    @Override
    public synchronized void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
        }
    }

    @Override
    public synchronized void stop() {
        pause();
        stopped = true;
        prepared = false;
    }

    @Override
    public synchronized void myReset() {
        stop();
        handler.removeCallbacksAndMessages(null);
        uri = null;
        basePosition = 0;
        speed = 1.0f;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public synchronized void seekTo(long msec) {
        if (!prepared) {
            throw new IllegalStateException("not prepared");
        }
        basePosition = duration > 0 ? Math.min(msec, duration) : msec;
        playStartTime = now();
        if (playing) {
            scheduleCompletion();
        }
        handler.post(() -> {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(this);
            }
            if (onInfoListener != null) {
                onInfoListener.onInfo(this, 10008, 0);
            }
        });
    }

    @Override
    public void mySeekTo(long msec, String videoName) {
        seekTo(msec);
    }

    @Override
    public synchronized long getCurrentPosition() {
        long position = basePosition;
        if (playing) {
            position += (long) ((now() - playStartTime) * speed);
        }
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public synchronized void setSpeed(float speed) {
        basePosition = getCurrentPosition();
        playStartTime = now();
        this.speed = speed;
        if (playing) {
            scheduleCompletion();
        }
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public boolean GetCurrentFrame(Bitmap bitmap) {
        return false;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        return new ITrackInfo[0];
    }

    @Override
    public void setVideoStreamSelected(int index, boolean selected) {
    }

    @Override
    public void setAudioStreamSelected(String url, boolean selected) {
    }

    @Override
    public void setSubtitleStreamSelected(String url, boolean selected) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnTimeAisTFVideoCompletionListener(OnTimeAisTFVideoCompletionListener listener) {
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnLogListener(OnLogListener listener) {
        onLogListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    /** The length of the source in ms, when the one who opens it knows it (0 = a live stream that never ends). */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getVideoDecoder() {
        return 0;
    }

    /** Bytes per second read from the source since the last call. */
    public synchronized long getTcpSpeed() {
        long now = now();
        long elapsed = now - lastSpeedTime;
        lastSpeedTime = now;
        long bytes = readBytes.getAndSet(0);
        return elapsed > 0 ? bytes * 1000 / elapsed : 0;
    }

    public void sendRealTimeTalkRtp(byte[] data, int len) {
    }

    public void SetRealTimeTalkFlag(int flag) {
    }

    public int GetAudioSampleRate() {
        return 8000;
    }

    public void CldAlgInit(int sampleRate) {
    }

    public void SetPlayerMute(int mute) {
    }

    public void OpRealTime(int onOff, int sampleRate) {
    }

    /** No decoded audio: the buffer is filled with silence. */
    public int GetEfData(int size, byte[] out) {
        java.util.Arrays.fill(out, 0, Math.min(size, out.length), (byte) 0);
        return size;
    }

    /** Opens the record file; nothing is decoded, so it stays empty. */
    public int StartRecord(String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            recordPath = path;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public int StopRecord() {
        int ret = recordPath == null ? -1 : 0;
        recordPath = null;
        return ret;
    }
}
