/*
 * Reacts to app lifecycle changes. It passes each status to its own registered listeners, sends
 * the status to JS and updates the shared AppStatusService flags. On stop it ends recording and
 * speech, stops live video or pauses other video, and remembers this in beforeStopVideoIsPlaying
 * so that resume restarts only non-live video or replays a deferred URL. Each player call is
 * posted to the main handler and checks the app flags again when it runs, so a stop quickly
 * followed by a resume drops the stale action. Destroy also unregisters from AppStatusService,
 * stops rsync, unloads the player and clears shared parameters and the thread pool.
 */
package cn.com.talletia.rn.bridge.rnservice.sl.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoRecordUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller.RsyncController;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppStatusRemoteChangeListener implements AppStatusService.StatusChangeListener {
    private static final String TAG = "AppStatusRemoteChangeListener";
    private static final String EVENT_GET_APP_STATUS = "getAppStatus";
    private final Context context;
    private final AppStatusService appStatusService;
    private final Handler mHandler;
    private final CameraIJKMediaService cameraIJKMediaService;
    private final List<AppStatusService.StatusChangeListener> listeners;
    private final VideoPlayParam videoPlayParam;
    /**
     * Set to true only by the posted stop or pause runnables, and cleared after a resume or on
     * destroy.
     */
    private boolean beforeStopVideoIsPlaying;

    /**
     * Puts the shared flags in the resumed state, so a startIJKVideo call made before any change
     * event is not deferred.
     */
    public AppStatusRemoteChangeListener(Context context, CameraIJKMediaService cameraIJKMediaService) {
        this.context = context;
        this.cameraIJKMediaService = cameraIJKMediaService;
        appStatusService = AppStatusService.getInstance();
        videoPlayParam = VideoPlayParam.getInstance();
        mHandler = new Handler(Looper.getMainLooper());
        // Wrapped as synchronized so addListener and removeListener may be called from other
        // threads.
        listeners = Collections.synchronizedList(new ArrayList<>());
        appStatusService.setAppIsResume(true);
        appStatusService.setAppIsStop(false);
        appStatusService.setAppIsDestroy(false);
    }

    public void callListeners(int status) {
        // Iterating a synchronized list needs its lock, or an add or remove meanwhile breaks it.
        synchronized (listeners) {
            for (AppStatusService.StatusChangeListener listener : listeners) {
                listener.onChange(status);
            }
        }
    }

    @Override
    public void onChange(int status) {
        // Listeners run before the flags below are updated, so they still see the previous app
        // state.
        callListeners(status);
        switch (status) {
            case AppStatusService.APP_ON_RESUME:
                Log.d(TAG, "app on resume");
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_APP_STATUS, status);
                appStatusService.setAppIsResume(true);
                appStatusService.setAppIsStop(false);
                appStatusService.setAppIsDestroy(false);
                // This is true only if a stop earlier paused or stopped a playing video. Live
                // video is not restarted; the flag is just cleared.
                if (isBeforeStopVideoIsPlaying()) {
                    if (videoPlayParam.isLiveVideo()) {
                        Log.d(TAG, "do not resume play");
                        setBeforeStopVideoIsPlaying(false);
                    } else {
                        mHandler.post(() -> {
                            // Checked again when the runnable runs. If the app stopped again in
                            // between, nothing resumes and the flag stays true for the next
                            // resume.
                            if (cameraIJKMediaService != null && appStatusService.isAppResume()) {
                                Log.d(TAG, "resume play");
                                cameraIJKMediaService.resumeIJKVideo();
                                setBeforeStopVideoIsPlaying(false);
                            }
                        });
                    }
                } else {
                    // No video was interrupted, but a start that was deferred while the app was
                    // stopped is replayed here.
                    String stopPlayVideoUrl = videoPlayParam.getStopVideoUrl();
                    if (null != stopPlayVideoUrl) {
                        mHandler.post(() -> {
                            if (cameraIJKMediaService != null && appStatusService.isAppResume()) {
                                Log.d(TAG, "play stopVideoUrl, url = " + stopPlayVideoUrl);
                                cameraIJKMediaService.startIJKVideo(stopPlayVideoUrl);
                            }
                        });
                    }
                }
                break;
            case AppStatusService.APP_ON_STOP:
                Log.d(TAG, "app on stop");
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_APP_STATUS, status);
                appStatusService.setAppIsResume(false);
                appStatusService.setAppIsStop(true);
                // Drops any older deferred URL, so only a start requested during this stop is
                // replayed on resume.
                videoPlayParam.setStopVideoUrl(null);
                VideoRecordUtil videoRecordUtil = VideoRecordUtil.getInstance();
                if (videoRecordUtil.isVideoRecording()) {
                    videoRecordUtil.stopVideoRecord(context, videoRecordUtil.getNowDevId());
                    videoRecordUtil.clearQuote();
                }

                if (cameraIJKMediaService != null && cameraIJKMediaService.isRealTimeSpeechOpen()) {
                    cameraIJKMediaService.disableRealtimeSpeech();
                }

                // Live video is stopped fully, while other video is paused so resume can continue
                // it. Either way the flag is set only if the posted runnable still finds the app
                // stopped.
                if (videoPlayParam.isVideoIsPlaying()) {
                    if (videoPlayParam.isLiveVideo()) {
                        mHandler.post(() -> {
                            if (cameraIJKMediaService != null && appStatusService.isAppStop()) {
                                Log.d(TAG, "stop play");
                                cameraIJKMediaService.stopIJKVideo();
                                setBeforeStopVideoIsPlaying(true);
                            }
                        });
                    } else {
                        mHandler.post(() -> {
                            if (cameraIJKMediaService != null && appStatusService.isAppStop()) {
                                Log.d(TAG, "pause play");
                                cameraIJKMediaService.pauseIJKVideo();
                                setBeforeStopVideoIsPlaying(true);
                            }
                        });
                    }
                }
                break;
            case AppStatusService.APP_ON_DESTROY:
                Log.d(TAG, "app on destroy");
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_APP_STATUS, status);
                appStatusService.setAppIsDestroy(true);
                // Unregisters this listener from AppStatusService.
                appStatusService.unregisterListener();

                RsyncController rsyncController = RsyncController.getInstance();
                if (rsyncController.isRsyncStart()) {
                    rsyncController.stopRsync();
                }

                // A resume after destroy must not restart playback or replay a URL, so both are
                // cleared.
                setBeforeStopVideoIsPlaying(false);
                videoPlayParam.setStopVideoUrl(null);
                if (cameraIJKMediaService != null && cameraIJKMediaService.isRealTimeSpeechOpen()) {
                    cameraIJKMediaService.disableRealtimeSpeech();
                }

                if (videoPlayParam.isVideoIsPlaying()) {
                    mHandler.post(() -> {
                        if (cameraIJKMediaService != null && appStatusService.isAppDestroy()) {
                            Log.d(TAG, "stop play");
                            cameraIJKMediaService.stopIJKVideo();
                        }
                    });
                }

                // Cleared at once, while the stop posted above is still pending; that stop checks
                // only isAppDestroy.
                videoPlayParam.setVideoIsPlaying(false);
                // Posted after the stop on the same main looper, so the player is unloaded only
                // after the posted stop has run.
                mHandler.post(() -> {
                    if (appStatusService.isAppDestroy()) {
                        IjkMediaPlayer.unloadIjkPlayer();
                    }
                });

                TFQueryRsyncHelper.getInstance().setTFQueryInit(false);
                CameraParams.getInstance().clear();
                ThreadPoolUtil.clearPool();
                break;
            default:
                break;
        }
    }

    private boolean isBeforeStopVideoIsPlaying() {
        return beforeStopVideoIsPlaying;
    }

    private void setBeforeStopVideoIsPlaying(boolean beforeStopVideoIsPlaying) {
        this.beforeStopVideoIsPlaying = beforeStopVideoIsPlaying;
    }

    public void addListener(AppStatusService.StatusChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AppStatusService.StatusChangeListener listener) {
        listeners.remove(listener);
    }
}
