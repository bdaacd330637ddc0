/*
 * Receives player status callbacks for the single-view service and sends each state to JS as a
 * getPlayerStatus code, using the same numbers as the multi-view service. On completion it also
 * sends offlinePlayer with END_PLAY_PROGRESS and clears the last video parameters. Complete, error
 * and stop unregister from the status helper, and complete and error then post stopIJKVideo or
 * resetIJKVideo to the main thread.
 */
package cn.com.talletia.rn.bridge.rnservice.sl.listener;

import android.os.Handler;
import android.os.Looper;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayerStatusHelper;

public class IjkPlayerStatusListener implements IjkMediaPlayerStatusHelper.PlayerStatusListener {
    public static final String EVENT_GET_PLAYER_STATUS = "getPlayerStatus";
    /**
     * The value sent as offlinePlayer when playback completes.
     */
    private static final int END_PLAY_PROGRESS = -10000;
    private static final String TAG = "IjkPlayerStatusListener";
    private static final String EVENT_OFFLINE_PLAYER = "offlinePlayer";
    private final CameraIJKMediaService cameraIJKMediaService;
    private final IjkMediaPlayerStatusHelper statusHelper;
    private final VideoPlayParam videoPlayParam;
    private final Handler mHandler;

    public IjkPlayerStatusListener(CameraIJKMediaService cameraIJKMediaService, IjkMediaPlayerStatusHelper statusHelper) {
        this.cameraIJKMediaService = cameraIJKMediaService;
        this.statusHelper = statusHelper;
        videoPlayParam = VideoPlayParam.getInstance();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "ijkMediaPlayer on complete");
        // The end-of-progress event goes out before status 5, and the saved video parameters are
        // cleared before the stop is posted.
        IOTCameraIJKModule.sendEventToJs(EVENT_OFFLINE_PLAYER, END_PLAY_PROGRESS);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 5);
        videoPlayParam.clearLastVideoParam();
        statusHelper.unRegisterListener();
        // Posted to the main looper, so the stop runs after this callback returns instead of
        // inside it.
        mHandler.post(cameraIJKMediaService::stopIJKVideo);
    }

    @Override
    public void onError(int error) {
        Log.d(TAG, "ijkMediaPlayer on error");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, -1);
        statusHelper.unRegisterListener();
        // An error posts a full reset rather than a stop.
        mHandler.post(cameraIJKMediaService::resetIJKVideo);
    }

    @Override
    public void onIdle() {
        Log.d(TAG, "ijkMediaPlayer on idle");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 0);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "ijkMediaPlayer on pause");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 4);
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, "ijkMediaPlayer on playing");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 3);
    }

    @Override
    public void onPrepared() {
        Log.d(TAG, "ijkMediaPlayer on prepared");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 2);
    }

    @Override
    public void onPreparing() {
        Log.d(TAG, "ijkMediaPlayer on preparing");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 1);
    }

    /**
     * Render and seek callbacks only log and send nothing to JS.
     */
    @Override
    public void onRenderComplete() {
        Log.d(TAG, "ijkMediaPlayer on render complete");
    }

    @Override
    public void onSeekComplete() {
        Log.d(TAG, "ijkMediaPlayer on seek complete");
    }

    @Override
    public void onSeekRenderComplete() {
        Log.d(TAG, "ijkMediaPlayer on seek render complete");
    }

    @Override
    public void onStop() {
        Log.d(TAG, "ijkMediaPlayer on stop");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_PLAYER_STATUS, 6);
        // Unregisters without posting anything, since a stop is already under way.
        statusHelper.unRegisterListener();
    }

    @Override
    public void onTFVideoCompete() {
        Log.d(TAG, "ijkMediaPlayer on time axis tf video complete");
    }
}
