/*
 * Wraps a caller-supplied IMediaPlayer behind Android's MediaController.MediaPlayerControl and
 * keeps its own state machine in currentState and targetState, reporting each transition to an
 * IjkMediaPlayerStatusHelper. openVideo binds the surface, installs the listener fields, sets the
 * data source and calls prepareAsync. From then on the player's callbacks move the state forward
 * through prepared, render start, seek completion, completion and error, and the prepared callback
 * starts playback when the target state is playing. Video size, sample aspect ratio and rotation
 * from the player are pushed to the attached IRenderView, and the video view is asked to lay out
 * again. reset drops the player, so a new one must be passed to openVideo before most operations
 * do anything.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.view.TextureView;
import android.widget.MediaController;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerStatusHelper;
import ijk.media.player.misc.ITrackInfo;

import java.io.IOException;
import java.util.Map;

/**
 * 播放控制类.
 */

public class IjkPlayerController implements MediaController.MediaPlayerControl {
    /**
     * Tag for most log lines; state transitions are also logged under the separate
     * "CameraInstance" tag.
     */
    public static final String TAG = "IjkPlayerController";

    /**
     * Set by openVideo and cleared by reset; most getters return 0, -1 or null while it is null.
     */
    public IMediaPlayer mediaPlayer; // 播放器

    public IjkPlayerVideoView videoView;// 视频播放控件

    public final Context context;

    // all possible internal states

    public static final int STATE_ERROR = -1;
    public static final int STATE_ERROR_TCP = -2; // tcp 连接错误
    public static final int STATE_ERROR_AV = -3; // 音视频错误
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1; // 准备中
    public static final int STATE_PREPARED = 2; // 准备完成
    public static final int STATE_PLAYING = 3; // 播放中
    public static final int STATE_PAUSED = 4; // 暂停
    public static final int STATE_PLAYBACK_COMPLETED = 5; // 播放完成
    public static final int STATE_STOP = 6; // 停止
    public static final int SEEK_COMPLETE = 7; // seek完成
    public static final int RENDER_COMPLETE = 8; // 视频渲染完成
    public static final int STATE_TIME_AXIS_TF_VIDEO_PLAYBACK_COMPLETE = 51; // TF视频屏幕放完
    public static final int SEEK_RENDER_COMPLETE = 9; // 视频seek出图完成

    /**
     * Volatile so a write on one thread is seen by readers on others without locking; the listener
     * bodies and plain getters touch it outside any synchronized block.
     */
    public volatile int currentState = STATE_IDLE; // 当前状态
    /**
     * The state callers asked for, as opposed to the one reached; preparedListener checks it to
     * decide whether to call start once preparation finishes.
     */
    public volatile int targetState = STATE_IDLE; //  目标状态

    /**
     * Stamped on entry to openVideo and used only to log how long preparation took.
     */
    public long prepareStartTime; // 开始播放的时间

    /**
     * Stored by setVideoURI and handed to setDataSource in openVideo together with headers, which
     * may be null.
     */
    public Uri uri;

    public Map<String, String> headers;

    /**
     * Stamped by seekTo and mySeekTo; seekCompleteListener subtracts it to log the seek duration.
     */
    public long seekStartTime;

    /**
     * Requested seek position, compared with the player position when the seek render event
     * arrives.
     */
    public long seekTarget;

    /**
     * Stamped by seekCompleteListener; the seek render info events measure their latency from it.
     */
    public long seekCompleteTime;

    /**
     * Stamped just before the surface is bound in openVideo; render start events log their latency
     * from it.
     */
    public long openTime;

    // currently attached RenderView
    public IRenderView renderView;
    // currently attached ISurfaceHolder
    public IRenderView.ISurfaceHolder surfaceHolder;

    /**
     * Cached dimensions from the size and rotation callbacks; these may be swapped relative to
     * what the player reports.
     */
    public int videoWidth;
    public int videoHeight;
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Degrees from the rotation info event; 90 or 270, combined with decoder value 1, makes the
     * size callbacks swap width and height.
     */
    public int videoRotation;
    public int videoSarNum;
    public int videoSarDen;

    /**
     * When true, openVideo returns early without a URI or surface holder, and the prepared
     * callback waits for the surface to match the video size before starting.
     */
    public boolean multiInstance;

    /**
     * Set by reset and cleared by openVideo, so a second reset without a new open returns at once.
     */
    public volatile boolean released;

    /**
     * Returns null while no player is attached.
     */
    public ITrackInfo[] getTrackInfo() {
        if (mediaPlayer == null)
            return null;
        return mediaPlayer.getTrackInfo();
    }

    /**
     * Passes the current player straight to MediaPlayerCompat, even when it is null.
     */
    public void selectTrack(int stream) {
        MediaPlayerCompat.selectTrack(mediaPlayer, stream);
    }

    public void deselectTrack(int stream) {
        MediaPlayerCompat.deselectTrack(mediaPlayer, stream);
    }

    public int getSelectedTrack(int trackType) {
        return MediaPlayerCompat.getSelectedTrack(mediaPlayer, trackType);
    }

    /**
     * Dereferences mediaPlayer directly, so a player must be attached; the two methods below have
     * the same precondition.
     */
    public void setVideoStreamSelected(int index, boolean selected) {
        mediaPlayer.setVideoStreamSelected(index, selected);
    }

    public void setAudioStreamSelected(String audioStreamUrl, boolean selected) {
        mediaPlayer.setAudioStreamSelected(audioStreamUrl, selected);
    }

    public void setSubtitleStreamSelected(String subtitleStreamUrl, boolean selected) {
        mediaPlayer.setSubtitleStreamSelected(subtitleStreamUrl, selected);
    }

    /**
     * Returns 0 while no player is attached, and the player's speed otherwise.
     */
    public float getSpeed() {
        if (mediaPlayer == null) {
            return 0.0f;
        }

        return mediaPlayer.getSpeed();
    }

    /**
     * Busy means preparing, prepared, playing or paused with a player present; idle, stopped,
     * completed and error all count as not busy.
     */
    public boolean isPlayerBusy() {
        boolean isPlayBusy = false;
        if (mediaPlayer != null && (currentState == STATE_PREPARING || currentState == STATE_PREPARED
                || currentState == STATE_PLAYING || currentState == STATE_PAUSED)) {
            isPlayBusy = true;
        }
        return isPlayBusy;
    }

    /**
     * Starts idle and notifies the helper immediately, so statusHelper must be non-null here and
     * for every later callback.
     */
    public IjkPlayerController(Context context, IjkMediaPlayerStatusHelper statusHelper) {
        this.context = context;
        this.statusHelper = statusHelper;
        videoWidth = 0;
        videoHeight = 0;
        currentState = STATE_IDLE;
        Log.d("CameraInstance", "----------------------------------------------STATE_IDLE");
        targetState = STATE_IDLE;
        statusHelper.playerIdle();
    }

    /**
     * Receives every state change this class reports; it is never replaced after construction.
     */
    public IjkMediaPlayerStatusHelper statusHelper;

    /**
     * Must be set before size and rotation callbacks arrive, or those values are only cached and
     * never reach a view.
     */
    public void setRenderView(IRenderView renderView) {
        this.renderView = renderView;
    }

    /**
     * Read by openVideo and preparedListener, so it must be set before opening.
     */
    public void setIsMultiInstance(boolean multiInstance) {
        this.multiInstance = multiInstance;
    }

    /**
     * Compared with the video size in preparedListener when the render view waits for a resize.
     */
    public void setSurfaceWidth(int surfaceWidth) {
        this.surfaceWidth = surfaceWidth;
    }

    public void setSurfaceHeight(int surfaceHeight) {
        this.surfaceHeight = surfaceHeight;
    }

    /**
     * Bound to the player in openVideo, so it must be set first; a null holder clears the player's
     * display.
     */
    public void setSurfaceHolder(IRenderView.ISurfaceHolder mSurfaceHolder) {
        this.surfaceHolder = mSurfaceHolder;
    }

    public void setVideoView(IjkPlayerVideoView videoView) {
        this.videoView = videoView;
    }

    public IjkPlayerVideoView getVideoView() {
        return videoView;
    }

    /**
     * Parses the string with Uri.parse and opens without headers.
     */
    public void setVideoPath(String url, IMediaPlayer mediaPlayer) {
        setVideoURI(Uri.parse(url), mediaPlayer);
    }

    public final void setVideoURI(Uri uri, IMediaPlayer mediaPlayer) {
        setVideoURI(uri, null, mediaPlayer);
    }

    /**
     * Stores the source and opens at once; requestLayout and invalidate then let the view
     * re-measure for the new source.
     */
    public final void setVideoURI(Uri uri, Map<String, String> headers, IMediaPlayer mediaPlayer) {
        this.uri = uri;
        this.headers = headers;

        openVideo(mediaPlayer);
        if (videoView != null) {
            videoView.requestLayout();
            videoView.invalidate();
        }
    }

    /**
     * Caches the reported size and aspect ratio and forwards them to the render view; a zero width
     * or height is cached but never forwarded.
     */
    public final IMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // the hardware decoder reports rotated dimensions, so swap them back
            if (mediaPlayer instanceof IjkMediaPlayer && ((IjkMediaPlayer) mediaPlayer).getVideoDecoder() == 1
                    && (videoRotation == 90 || videoRotation == 270)) {
                // The aspect ratio numerator and denominator are swapped along with the size; for
                // example 1920x1080 at rotation 90 becomes width 1080 and height 1920.
                videoHeight = mp.getVideoWidth();
                videoWidth = mp.getVideoHeight();
                videoSarDen = mp.getVideoSarNum();
                videoSarNum = mp.getVideoSarDen();
            } else {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                videoSarNum = mp.getVideoSarNum();
                videoSarDen = mp.getVideoSarDen();
            }

            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    Log.d(TAG, "onVideoSizeChanged: mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight
                            + ", mVideoSarNum = " + videoSarNum + ", mVideoSarDen = " + videoSarDen);
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                }
                if (videoView != null) {
                    videoView.requestLayout();
                }
            }

        }
    };

    /**
     * Sets both states to completed; isInPlaybackState still holds in that state, so a later start
     * call can drive the player again.
     */
    public final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            Log.d("CameraInstance", "----------------------------------------------STATE_PLAYBACK_COMPLETED");
            targetState = STATE_PLAYBACK_COMPLETED;
            statusHelper.playerComplete();
        }
    };

    /**
     * Only forwards to the helper; the controller's own state is left unchanged.
     */
    public final IMediaPlayer.OnTimeAisTFVideoCompletionListener timeAxisTFVideoCompletionListener =
            mp -> statusHelper.playerTimeAxisTFVideoComplete();

    /**
     * Logs every event code it knows, but only the render start, seek render start and rotation
     * cases change anything; it always returns true.
     */
    public final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case 3:
                    // Latency from openTime, covering surface binding, preparation and the first
                    // video frame.
                    Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START: spent time = " + (System.currentTimeMillis() - openTime) + " ms");
                    statusHelper.playerRenderComplete();
                    break;
                case 10002:
                    Log.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START: spent time = " + (System.currentTimeMillis() - openTime) + " ms");
                    break;
                case 10008:
                    Log.d(TAG, "MEDIA_INFO_VIDEO_SEEK_RENDERING_START: spent time = " + (System.currentTimeMillis() - seekCompleteTime) + " ms");

                    long curPos = mp.getCurrentPosition();
                    long seek_pos = seekTarget;
                    // Both values are narrowed to int before subtraction; for example, position
                    // 10500 against target 10000 gives 500. The offset is only logged.
                    long seek_offset = (int) curPos - (int) seekTarget;

                    Log.d(TAG, "MEDIA_INFO_VIDEO_SEEK_RENDERING_START: curPos = " + curPos + ", seek_pos = " + seek_pos + ", seek_offset = " + seek_offset);

                    statusHelper.playerSeekRenderComplete();
                    break;
                case 10009:
                    Log.d(TAG, "MEDIA_INFO_AUDIO_SEEK_RENDERING_START: spent time = " + (System.currentTimeMillis() - seekCompleteTime) + " ms");
                    break;

                case 10001:
                    // Stored before the render view check, so videoSizeListener can use the
                    // rotation even if no view is attached yet.
                    videoRotation = extra;
                    Log.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                    if (renderView != null) {
                        // With decoder value 1, a 90 or 270 rotation is applied by swapping the
                        // cached dimensions, and 0 or 180 changes nothing; any other player has
                        // the view itself rotated.
                        if (mediaPlayer instanceof IjkMediaPlayer && ((IjkMediaPlayer) mediaPlayer).getVideoDecoder() == 1) {
                            if (videoRotation == 90 || videoRotation == 270) {
                                videoHeight = mp.getVideoWidth();
                                videoWidth = mp.getVideoHeight();
                                videoSarDen = mp.getVideoSarNum();
                                videoSarNum = mp.getVideoSarDen();

                                if (videoWidth != 0 && videoHeight != 0) {
                                    renderView.setVideoSize(videoWidth, videoHeight);
                                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                                }
                                if (videoView != null) {
                                    videoView.requestLayout();
                                }
                            }
                        } else {
                            renderView.setVideoRotation(videoRotation);
                        }
                    }
                    break;
                // The remaining codes are only logged.
                case 901:
                    Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                    break;
                case 902:
                    Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT");
                    break;
                case 700:
                    Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                case 701:
                    Log.d(TAG, "MEDIA_INFO_BUFFERING_START");
                    break;
                case 702:
                    Log.d(TAG, "MEDIA_INFO_BUFFERING_END");
                    break;
                case 703:
                    Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                    break;
                case 800:
                    Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case 801:
                    Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case 802:
                    Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Routes native log messages: 20001 to info, 20002 to error, and every other code is dropped.
     * It is static so it can serve as the method reference below.
     */
    public static void onLog(int what, String info) {
        if (20001 == what) {
            Log.i(TAG, "IJKMEDIA: " + info);
        } else if (20002 == what) {
            Log.e(TAG, "IJKMEDIA: " + info);
        }
    }

    public final IMediaPlayer.OnLogListener logListener = IjkPlayerController::onLog;

    /**
     * Sets both states to error and passes only impl_err on to the helper; returning true tells
     * the player the error was handled.
     */
    private boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
        Log.d(TAG, "Error: framework_err = " + framework_err + ", impl_err = " + impl_err);
        currentState = STATE_ERROR;
        targetState = STATE_ERROR;
        Log.d("CameraInstance", "----------------------------------------------STATE_PREPARING--ERROR");
        statusHelper.playerError(impl_err);
        return true;
    }

    public final IMediaPlayer.OnErrorListener errorListener = this::onError;

    /**
     * Marks the player prepared, then starts it if the target is playing. In multi-instance mode
     * with a known size, the view is sized first, and start happens only if the view does not wait
     * for a resize or the surface already matches the video. For example, a 1280x720 surface
     * against 1920x1080 video, with a view that waits, means no start here. The sample aspect
     * ratio sent is whatever videoSizeListener last cached.
     */
    public final IMediaPlayer.OnPreparedListener preparedListener = mp -> {
        Log.d(TAG, "CameraInstance: prepared");
        Log.d(TAG, "onPrepared: prepareTime = " + (System.currentTimeMillis() - prepareStartTime) + " ms");
        currentState = STATE_PREPARED;
        Log.d("CameraInstance", "----------------------------------------------STATE_PREPARED");
        statusHelper.playerPrepared();

        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();

        if (multiInstance) {
            if (videoWidth != 0 && videoHeight != 0) {
                Log.d(TAG, "onPrepared: mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight);
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    if (!renderView.shouldWaitForResize() || surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                        if (targetState == STATE_PLAYING) {
                            start();
                            Log.d(TAG, "CameraInstance: start--prepared--1");
                        }
                    }
                }
            } else {
                if (targetState == STATE_PLAYING) {
                    start();
                    Log.d(TAG, "CameraInstance: start--prepared--2--721");
                }
            }
        } else {
            // A start from some other call may already have moved the state to playing, so this
            // check avoids starting twice.
            if (targetState == STATE_PLAYING && currentState != STATE_PLAYING) {
                start();
                Log.d(TAG, "CameraInstance: start--prepared--2--727");
            }
        }

    };

    /**
     * Records when the seek finished, for the log and for the seek render latency in infoListener.
     */
    public final IMediaPlayer.OnSeekCompleteListener seekCompleteListener = mp -> {
        seekCompleteTime = System.currentTimeMillis();
        Log.d(TAG, "seekTo() method takes " + (seekCompleteTime - seekStartTime) + " ms");
        statusHelper.playerSeekComplete();
    };


    /**
     * Synchronized with the other control methods. The player is stored and released is cleared
     * even when the early return below is taken, so reset still works on it. Listeners are
     * installed before prepareAsync, so preparation and error callbacks reach this object. The
     * state becomes preparing only after prepareAsync returns.
     */
    public final synchronized void openVideo(IMediaPlayer mp) {
        prepareStartTime = System.currentTimeMillis();

        this.mediaPlayer = mp;

        released = false;

        // In multi-instance mode nothing is prepared until both a source and a surface exist; the
        // player is kept but left unconfigured.
        if (multiInstance && (uri == null || surfaceHolder == null)) {
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Requests focus with no listener, so focus changes are not observed here; stop releases
        // it.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        try {
            openTime = System.currentTimeMillis();

            // A null surfaceHolder clears the display instead of binding one.
            bindSurfaceHolder(mediaPlayer, surfaceHolder);
            Log.d(TAG, "CameraInstance: setSurface");
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnTimeAisTFVideoCompletionListener(timeAxisTFVideoCompletionListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnLogListener(logListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
            mediaPlayer.setDataSource(context, uri, headers);
            Log.d(TAG, "CameraInstance: setDataSource");
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();

            Log.d(TAG, "CameraInstance: preparing");
            currentState = STATE_PREPARING;
            Log.d("CameraInstance", "----------------------------------------------STATE_PREPARING");
            // Setting the target to playing makes preparedListener start playback automatically.
            targetState = STATE_PLAYING;
            statusHelper.playerPreparing();

        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + uri, ex);
            currentState = STATE_ERROR;
            Log.d("CameraInstance", "----------------------------------------------STATE_ERROR--1");
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, 1, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + uri, ex);
            currentState = STATE_ERROR;
            Log.d("CameraInstance", "----------------------------------------------STATE_ERROR--2");
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
            currentState = STATE_ERROR;
            Log.d("CameraInstance", "----------------------------------------------STATE_ERROR--3");
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, 1, 0);
        }
    }

    /**
     * Applied only while the library is loaded and the player is actually playing; at any other
     * time, including while paused, the request is ignored without notice.
     */
    public synchronized void setSpeed(float speed) {
        if (mediaPlayer == null) {
            return;
        }

        Log.d(TAG, "setSpeed: speed = " + speed);

        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            mediaPlayer.setSpeed(speed);
        }
    }

    /**
     * Gated like setSpeed. The timing fields are set before the call, and an IllegalStateException
     * is only printed, so they keep the values of the failed seek.
     */
    public synchronized void seekTo(long mSec) {
        if (mediaPlayer == null) {
            return;
        }

        Log.d(TAG, "seekTo: mSec = " + mSec);

        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            seekStartTime = System.currentTimeMillis();
            seekTarget = mSec;

            try {
                mediaPlayer.seekTo(mSec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same gating and timing as seekTo, with videoName passed through to the player's own seek
     * variant.
     */
    public synchronized void mySeekTo(long mSec, String videoName) {
        if (mediaPlayer == null) {
            return;
        }

        Log.d(TAG, "mySeekTo: mSec = " + mSec + ", videoName = " + videoName);

        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            seekStartTime = System.currentTimeMillis();
            seekTarget = mSec;

            try {
                mediaPlayer.mySeekTo(mSec, videoName);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Checks only the controller's playing state, and the cast means the attached player must be
     * an IjkMediaPlayer.
     */
    public void sendRealTimeTalkRtp(byte[] data, int len) {
        Log.d(TAG, "sendRealTimeTalkRtp");

        if (mediaPlayer != null && isPlayerPlaying()) {
            ((IjkMediaPlayer) mediaPlayer).sendRealTimeTalkRtp(data, len);
        }
    }

    /**
     * Returns the player's TCP speed value, or 0 with no player; as with sendRealTimeTalkRtp, the
     * player must be an IjkMediaPlayer.
     */
    public long getBitRate() {
        if (mediaPlayer == null) {
            return 0;
        }

        return ((IjkMediaPlayer) mediaPlayer).getTcpSpeed();
    }

    /**
     * Reads the player directly, not the cached fields that the rotation handling may have
     * swapped.
     */
    public int getVideoWidth() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoHeight();
    }

    public int getVideoSarNum() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoSarNum();
    }

    public int getVideoSarDen() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getVideoSarDen();
    }


    /*
     * release the media player in any state
     */

    public synchronized void reset() {
        // Resets the player, detaches its display, returns both states to idle and drops the
        // reference. It does not notify the helper or give up audio focus.
        if (released) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }

        Log.d(TAG, "reset");
        mediaPlayer.myReset();
        mediaPlayer.setDisplay(null);
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;

        mediaPlayer = null;
        released = true;

    }

    /**
     * No-op without a player; a null holder clears the display, and otherwise the holder binds
     * itself to the player.
     */
    public void bindSurfaceHolder(IMediaPlayer mp, IRenderView.ISurfaceHolder holder) {
        if (mp == null) {
            return;
        }

        if (holder == null) {
            mp.setDisplay(null);
            return;
        }
        holder.bindToMediaPlayer(mp);
    }

    /**
     * Copies the current frame into a bitmap sized to the player's video dimensions; returns null
     * when either dimension is 0, when no player is attached, or when the frame copy fails.
     */
    public Bitmap getBitmap(Bitmap.Config config) {
        Log.d(TAG, "getBitmap");
        int width = getVideoWidth();
        int height = getVideoHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        if (mediaPlayer == null) {
            return null;
        }

        if (mediaPlayer.GetCurrentFrame(bitmap)) {
            return bitmap;
        }
        return null;
    }

    /**
     * Works only when the render view is a TextureView: it is scaled to the video size when known,
     * and taken at the view's own size when a dimension is 0. Any other view gives null.
     */
    public Bitmap getBitmapFromTexture() {
        Log.d(TAG, "getBitmapFromTexture");
        int width = getVideoWidth();
        int height = getVideoHeight();

        if (renderView instanceof TextureView) {
            if (width == 0 || height == 0) {
                return ((TextureView) renderView).getBitmap();
            } else {
                return ((TextureView) renderView).getBitmap(width, height);
            }
        }

        return null;
    }

    /**
     * The player is started only when it is in a playback state, but the target and the helper are
     * updated in every case. A start during preparing therefore records the intent, and
     * preparedListener starts the player later.
     */
    @Override
    public synchronized void start() {
        if (mediaPlayer == null) {
            return;
        }

        if (IjkMediaPlayer.isIjkPlayerLoad() && isInPlaybackState()) {
            Log.d(TAG, "start");
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            Log.d("CameraInstance", "----------------------------------------------STATE_PLAYING--1");
        }
        targetState = STATE_PLAYING;
        Log.d("CameraInstance", "----------------------------------------------STATE_PLAYING--2");
        statusHelper.playerPlaying();
    }

    /**
     * Mirrors start: the player is paused only if it is actually playing. A pause during preparing
     * sets the target to paused, so preparedListener will not start the player.
     */
    @Override
    public synchronized void pause() {
        if (mediaPlayer == null) {
            return;
        }
        if (IjkMediaPlayer.isIjkPlayerLoad() && isPlaying()) {
            Log.d(TAG, "paused");
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
            Log.d("CameraInstance", "----------------------------------------------STATE_PAUSED--1");
        }
        targetState = STATE_PAUSED;
        Log.d("CameraInstance", "----------------------------------------------STATE_PAUSED--2");
        statusHelper.playerPause();
    }

    /**
     * Needs no playback state, only a loaded library; it always abandons audio focus once a player
     * is attached.
     */
    public synchronized void stop() {
        if (mediaPlayer == null) {
            return;
        }

        if (IjkMediaPlayer.isIjkPlayerLoad()) {
            Log.d(TAG, "stop");
            mediaPlayer.stop();
            currentState = STATE_STOP;
            Log.d("CameraInstance", "----------------------------------------------STATE_STOP--1");
        }
        targetState = STATE_STOP;
        Log.d("CameraInstance", "----------------------------------------------STATE_STOP--2");
        statusHelper.playerStop();

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    /**
     * All three capabilities are reported as always available.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returns -1 outside a playback state; the player's long duration is narrowed to int.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getDuration();
        }

        return -1;
    }

    /**
     * Returns 0 outside a playback state.
     */
    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * True for prepared, playing, paused and completed, or any other code not excluded here,
     * whenever a player is attached.
     */
    public final boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING &&
                currentState != STATE_STOP);
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * Checks only the state field, with no player check, unlike isPlaying.
     */
    public boolean isPlayerPlaying() {
        return currentState == STATE_PLAYING;
    }

    @Override
    public void seekTo(int pos) {
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Returns the raw state code, including the error and stop values.
     */
    public int getPlayerState() {
        return currentState;
    }

    /**
     * Returns null when no player is attached or the player is some other IMediaPlayer.
     */
    public IjkMediaPlayer getIjkMediaPlayer() {
        if (mediaPlayer instanceof IjkMediaPlayer) {
            return ((IjkMediaPlayer) mediaPlayer);
        }
        return null;
    }
}
