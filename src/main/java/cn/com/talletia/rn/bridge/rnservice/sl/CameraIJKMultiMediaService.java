/*
 * Drives one IJK player for a multi-view screen and tags every status and bitrate event it sends
 * to JS with the current viewId. Start, stop, pause, resume and reset all lock on
 * IjkPlayerController.class and use the volatile flags videoIsPlaying, videoIsStopped and
 * videoIsReset to skip repeated calls. A start registers this object as the player's status
 * listener and launches a pool task that reports the bitrate once per second until stop or reset
 * clears needSpeedRate. Complete and error callbacks unregister the listener and post stop or
 * reset to the main thread. While the app is stopped, a start only records its URL in
 * stopPlayVideoUrl.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class CameraIJKMultiMediaService implements IjkMediaPlayerStatusHelper.PlayerStatusListener {
    /**
     * Milliseconds the rate task sleeps between two bitrate events.
     */
    private static final long DELAY_TIME = 1000;
    private static final String TAG = "CameraIJKMultiMediaService";
    private static final String EVENT_GET_MULTI_SPEED_RATE = "getMultiSpeedRate";
    private static final String EVENT_GET_MULTI_PLAYER_STATUS = "getMultiPlayerStatus";
    /**
     * The same helper is handed to the controller in the constructor, and player callbacks reach
     * this object through it.
     */
    private final IjkMediaPlayerStatusHelper statusHelper = new IjkMediaPlayerStatusHelper();
    private final IjkPlayerController ijkPlayerController;
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    /**
     * Reused by every status callback and cleared first, so each event carries exactly one viewId
     * entry.
     */
    private final HashMap<String, Integer> statusMap;
    private final Handler mHandler;
    /**
     * Set only by startIJKVideo and used as the key of every event; it is null until the first
     * start.
     */
    private volatile String viewId;
    private volatile boolean needSpeedRate;
    private volatile Runnable rateTask;
    /**
     * Supplied through setPlayerResetThread; startIJKVideo joins it before playing and then drops
     * it.
     */
    private Thread playerResetThread;
    private volatile boolean videoIsPlaying;
    private volatile boolean videoIsStopped;
    /**
     * URL of a start that arrived while the app was stopped; a start that goes through sets it
     * back to null.
     */
    private volatile String stopPlayVideoUrl;
    private volatile boolean videoIsReset;

    /**
     * The handler is bound to the main looper, so the stop and reset posted from the complete and
     * error callbacks run on the main thread.
     */
    public CameraIJKMultiMediaService(Context context) {
        ijkPlayerController = new IjkPlayerController(context, statusHelper);
        ijkMediaPlayerHelper = new IjkMediaPlayerHelper(false);
        statusMap = new HashMap<>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Loads the native player libraries, then initializes the helper with the play type;
     * startIJKVideo passes 1.
     */
    private void initMediaPlayer(int videoPlayType) {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();
        ijkMediaPlayerHelper.init(videoPlayType);
    }

    /**
     * The helper tracks whether a listener is registered, so repeated starts and resumes register
     * only once. The complete, error and stop callbacks unregister, which is why each start and
     * resume calls this again.
     */
    private void registerIjkPlayerStatusListener() {
        if (!statusHelper.isListenerRegister()) {
            statusHelper.registerListener(this);
        }
    }

    /**
     * Does nothing unless the video is playing. It does not clear needSpeedRate, so the rate task
     * keeps running and reports "0 b/s" whenever the controller's state is not STATE_PLAYING.
     */
    public void pauseIJKVideo() {
        // A class lock, so every instance of this service shares it and player calls never
        // overlap.
        synchronized (IjkPlayerController.class) {
            if (!videoIsPlaying) {
                return;
            }

            Log.d(TAG, "pauseIJKVideo");
            int state = ijkPlayerController.getPlayerState();
            Log.d(TAG, "pauseIJKVideo: sate = " + state);
            ijkPlayerController.pause();
            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
        }
    }

    /**
     * Acts if the video is playing or has not been reset since the last start or resume. After one
     * reset, videoIsPlaying is false and videoIsReset is true, so a second reset is skipped until
     * a resume clears videoIsReset. Unlike stop, it also resets the controller.
     */
    public void resetIJKVideo() {
        synchronized (IjkPlayerController.class) {
            if (videoIsPlaying || !videoIsReset) {
                Log.d(TAG, "resetIJKVideo");
                stopRateSend();
                ijkPlayerController.stop();
                ijkPlayerController.reset();
                IOTCameraIJKModule.keepScreenOn(false);
                setVideoIsPlaying(false);
                setVideoIsReset(true);
            }
        }
    }

    /**
     * Does nothing if the video is already playing. It does not set needSpeedRate again, so
     * bitrate reporting stopped by stop or reset stays off after a resume.
     */
    public void resumeIJKVideo() {
        synchronized (IjkPlayerController.class) {
            if (videoIsPlaying) {
                Log.e(TAG, "resumeIJKVideo: video is playing, so return");
                return;
            }
            Log.d(TAG, "resumeIJKVideo");
            setVideoIsPlaying(true);
            setVideoIsStopped(false);
            setVideoIsReset(false);
            // The listener may have been dropped by an earlier complete, error or stop callback,
            // so it is registered again before start.
            registerIjkPlayerStatusListener();
            ijkPlayerController.start();
            IOTCameraIJKModule.keepScreenOn(true);
        }
    }

    /**
     * Synchronized on this object, not on the class lock. The flag is set first, so a task that is
     * still looping simply goes on; a new task is built only when rateTask is null.
     */
    public synchronized void sendSpeedRateToRn() {
        setNeedSpeedRate(true);
        if (rateTask == null) {
            rateTask = () -> {
                String rate;
                try {
                    HashMap<String, String> rateMap = new HashMap<>();
                    // needSpeedRate is read again each round, so stopRateSend ends the loop within
                    // about one DELAY_TIME.
                    while (needSpeedRate) {
                        int state = ijkPlayerController.getPlayerState();
                        if (state == IjkPlayerController.STATE_PLAYING) {
                            long downloadRate = ijkPlayerController.getBitRate();
                            // Integer division truncates at each step. For example, 500000 becomes
                            // 488 and gives "488 Kb/s", while 1500000 becomes 1464, then 1, and
                            // gives "1 Mb/s".
                            if (downloadRate < 1024) {
                                rate = (int) downloadRate + " b/s";
                            } else {
                                downloadRate = downloadRate / 1024;
                                if (downloadRate < 1024) {
                                    rate = (int) downloadRate + " Kb/s";
                                } else {
                                    downloadRate = downloadRate / 1024;
                                    rate = (int) downloadRate + " Mb/s";
                                }
                            }
                        } else {
                            rate = "0 b/s";
                        }
                        Log.d(TAG, "rate = " + rate);
                        rateMap.clear();
                        rateMap.put(viewId, rate);
                        JSONObject rateJson = new JSONObject(rateMap);
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_SPEED_RATE, rateJson.toString());
                        // An interrupt during the sleep throws into the catch below and ends the
                        // loop.
                        Thread.sleep(DELAY_TIME);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clearing the field lets the next sendSpeedRateToRn build and submit a fresh
                    // task.
                    rateTask = null;
                }
            };

            BaseThreadPool videoPlayPool = ThreadPoolUtil.getVideoPlayThreadPool();
            // If the pool refuses the task, the task is removed from the pool and the exception is
            // printed.
            try {
                videoPlayPool.execute(rateTask);
            } catch (Exception e) {
                videoPlayPool.remove(rateTask);
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits for a pending reset thread, defers the start while the app is stopped, and otherwise
     * records viewId, sets the flags, opens the URL and starts bitrate reporting.
     */
    public void startIJKVideo(String videoUrl, String id) {
        synchronized (IjkPlayerController.class) {
            if (playerResetThread != null) {
                try {
                    // The join runs while the class lock is held, so other player calls wait until
                    // the reset thread ends. If the wait is interrupted, the start is dropped.
                    playerResetThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "startIJKVideo: playerResetThread is interrupted by next playing, so return");
                    playerResetThread = null;
                    return;
                }
                playerResetThread = null;
            }

            // A start requested while the app is stopped is not played. Its URL is kept for
            // getStopPlayVideoUrl, and the flags and viewId stay as they were.
            if (AppStatusService.getInstance().isAppStop()) {
                stopPlayVideoUrl = videoUrl;
                Log.e(TAG, "startIJKVideo: app is at stopping status, so return");
                return;
            }

            Log.d(TAG, "startIJKVideo");
            viewId = id;
            // Set as resume does, also for a start that skipped vStart (a deferred one replayed on
            // resume), so the next stop or reset acts.
            setVideoIsPlaying(true);
            setVideoIsStopped(false);
            setVideoIsReset(false);
            registerIjkPlayerStatusListener();
            // The libraries are loaded and the helper initialized before setVideoPath hands the
            // URL to the controller.
            initMediaPlayer(1);
            ijkMediaPlayerHelper.setVideoPath(ijkPlayerController, videoUrl);
            IOTCameraIJKModule.keepScreenOn(true);
            sendSpeedRateToRn();
            // Cleared only after the start has gone through, so getStopPlayVideoUrl returns null
            // until another start is deferred.
            stopPlayVideoUrl = null;
        }
    }

    /**
     * Stops playback and bitrate reporting but leaves the controller un-reset, unlike
     * resetIJKVideo.
     */
    public void stopIJKVideo() {
        synchronized (IjkPlayerController.class) {
            // Same guard as reset: a repeated stop is skipped unless the video was started or
            // resumed in between.
            if (videoIsPlaying || !videoIsStopped) {
                Log.d(TAG, "stopIJKVideo");
                stopRateSend();
                ijkPlayerController.stop();
                IOTCameraIJKModule.keepScreenOn(false);
                setVideoIsPlaying(false);
                setVideoIsStopped(true);
            }
        }
    }

    public IjkMediaPlayerHelper getIjkMediaPlayerHelper() {
        return ijkMediaPlayerHelper;
    }

    public IjkPlayerController getIjkPlayerController() {
        return ijkPlayerController;
    }

    public Thread getPlayerResetThread() {
        return playerResetThread;
    }

    public String getStopPlayVideoUrl() {
        return stopPlayVideoUrl;
    }

    public void setNeedSpeedRate(boolean needSpeedRate) {
        this.needSpeedRate = needSpeedRate;
    }

    public void setPlayerResetThread(Thread playerResetThread) {
        this.playerResetThread = playerResetThread;
    }

    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
    }

    public void setVideoIsReset(boolean videoIsReset) {
        this.videoIsReset = videoIsReset;
    }

    public void setVideoIsStopped(boolean videoIsStopped) {
        this.videoIsStopped = videoIsStopped;
    }

    /**
     * Only clears the flag; the rate task's loop sees it at its next check and exits.
     */
    public void stopRateSend() {
        setNeedSpeedRate(false);
    }

    public boolean videoIsPlaying() {
        return videoIsPlaying;
    }

    /**
     * Sends code 5 for this view. stopIJKVideo is posted to the main looper instead of being
     * called inside the player callback.
     */
    @Override
    public void onComplete() {
        Log.d(TAG, "ijkMediaPlayer on complete");
        statusMap.clear();
        statusMap.put(viewId, 5);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
        statusHelper.unRegisterListener();
        mHandler.post(this::stopIJKVideo);
    }

    /**
     * Sends code -1 and posts a full reset instead of a stop.
     */
    @Override
    public void onError(int error) {
        Log.d(TAG, "ijkMediaPlayer on error");
        statusMap.clear();
        statusMap.put(viewId, -1);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
        statusHelper.unRegisterListener();
        mHandler.post(this::resetIJKVideo);
    }

    /**
     * Status codes sent to JS are 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5
     * complete, 6 stopped and -1 error.
     */
    @Override
    public void onIdle() {
        Log.d(TAG, "ijkMediaPlayer on idle");
        statusMap.clear();
        statusMap.put(viewId, 0);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ijkMediaPlayer on pause");
        statusMap.clear();
        statusMap.put(viewId, 4);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "ijkMediaPlayer on playing");
        statusMap.clear();
        statusMap.put(viewId, 3);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "ijkMediaPlayer on prepared");
        statusMap.clear();
        statusMap.put(viewId, 2);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "ijkMediaPlayer on preparing");
        statusMap.clear();
        statusMap.put(viewId, 1);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
    }

    /**
     * Render, seek and TF callbacks send no event.
     */
    @Override
    public void onRenderComplete() {

    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onSeekRenderComplete() {

    }

    /**
     * Sends code 6 and unregisters, but posts nothing, because a stop is already under way.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "ijkMediaPlayer on stop");
        statusMap.clear();
        statusMap.put(viewId, 6);
        JSONObject statusJson = new JSONObject(statusMap);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_MULTI_PLAYER_STATUS, statusJson.toString());
        statusHelper.unRegisterListener();
    }

    @Override
    public void onTFVideoCompete() {

    }
}
