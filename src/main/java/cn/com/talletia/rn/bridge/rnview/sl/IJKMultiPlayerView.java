/*
 * Hosts an IJK video view and drives playback through its own CameraIJKMultiMediaService, created
 * in the constructor together with the controller and helper it hands out. vStart, vStop, vPause
 * and startPlayer serialize on the IjkPlayerController class lock, so these calls from every
 * instance of this view run one at a time. While the view is attached to a window it is registered
 * for app status changes. On stop it stops a playing video; on resume it restarts the URL the
 * service recorded as stopped. Both steps are posted to the handler of the thread that constructed
 * the view, and detaching unregisters the view and stops playback.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import cn.com.talletia.rn.bridge.rnservice.sl.AppStatusService;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMultiMediaService;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.AppStatusRemoteChangeListener;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerVideoView;

import ijk.media.player.IjkMediaPlayerHelper;

public class IJKMultiPlayerView extends FrameLayout implements AppStatusService.StatusChangeListener {

    private static final String TAG = "IJKPlayerMultiView";
    private final CameraIJKMultiMediaService mediaService;
    private final IjkPlayerController playerController;
    private final IjkMediaPlayerHelper playerHelper;
    private final Handler handler;
    /**
     * Written under the lock in vStart and read on the handler thread when playback restarts after
     * resume, hence volatile.
     */
    private volatile String currentUniqueCode;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG,"onAttachedToWindow");
        AppStatusRemoteChangeListener listener =
                AppStatusService.getInstance().getListener();
        if(listener != null){
            listener.addListener(this);
        }
    }

    /**
     * Re-checks the app state when the posted task runs, so a stop that arrived after the resume
     * was posted cancels the restart.
     */
    private void restartVideo(String stopVideoUrl){
        if(AppStatusService.getInstance().isAppResume()){
            Log.d(TAG,"play stopVideoUrl, url = " + stopVideoUrl);
            mediaService.startIJKVideo(stopVideoUrl, currentUniqueCode);
        }
    }

    private void stopPlayback(){
        if(AppStatusService.getInstance().isAppStop()){
            Log.d(TAG,"stop play");
            mediaService.stopIJKVideo();
        }
    }

    @Override
    public void onChange(int status) {
        switch (status){
            case AppStatusService.APP_ON_RESUME:
                Log.d(TAG,"app on resume");
                String stopVideoUrl = mediaService.getStopPlayVideoUrl();
                if(null != stopVideoUrl){
                    // Only restarts when the service holds a stopped URL; the restart itself is
                    // deferred to the handler thread.
                    handler.post(()->restartVideo(stopVideoUrl));
                }
                break;
            case AppStatusService.APP_ON_STOP:
                Log.d(TAG, "app on stop");
                if(mediaService.videoIsPlaying()){
                    handler.post(this::stopPlayback);
                }

                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG,"onDetachedFromWindow");
        AppStatusRemoteChangeListener listener =
                AppStatusService.getInstance().getListener();
        if(listener != null){
            listener.removeListener(this);
        }
        // Stops playback so the stream does not outlive the view once it leaves the window.
        mediaService.stopIJKVideo();
    }

    public IJKMultiPlayerView(Context context) {
        super(context);
        mediaService = new CameraIJKMultiMediaService(context);
        playerController = mediaService.getIjkPlayerController();
        playerHelper = mediaService.getIjkMediaPlayerHelper();
        handler = new Handler();
        reloadVideoView(context);
    }

    private void reloadVideoView(Context context) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "reloadIJKVideoView");
            // Drops the controller's previous video view from this layout before a new one bound
            // to the same controller replaces it.
            removeView(playerController.getVideoView());
            IjkPlayerVideoView newVideoView = new IjkPlayerVideoView(context, playerController, 2);
            playerController.setVideoView(newVideoView);
            addView(newVideoView);
        }
    }

    private void resetPlayer() {
        Log.d(TAG, "resetIjkPlayer");
        Thread oldThread = mediaService.getPlayerResetThread();
        // Interrupts a reset still running from an earlier vStart. The new thread is stored in the
        // service so the next call can find it. reset runs off the calling thread, and its
        // uncaught exceptions are only printed.
        if (oldThread != null && oldThread.isAlive()) {
            oldThread.interrupt();
        }

        Thread thread = new Thread(playerController::reset);
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
        mediaService.setPlayerResetThread(thread);
    }

    public void vPause() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vPause");
            mediaService.pauseIJKVideo();
        }
    }

    public void vResume() {
        synchronized (this) {
            Log.d(TAG, "vResume");
            mediaService.resumeIJKVideo();
        }
    }

    public void vStart(String videoUrl, String uniqueCode) {
        synchronized (IjkPlayerController.class) {

            Log.d(TAG, "vStart!!!");
            // A second vStart while playing is ignored, so switching URLs needs vStop first.
            if (mediaService.videoIsPlaying()) {
                Log.e(TAG, "vStart: video is playing, so return");
                return;
            }
            // State flags are updated first, then a busy player is stopped, the unique code
            // recorded, a background reset launched, and playback started with the new URL and
            // code.
            mediaService.setVideoIsPlaying(true);
            mediaService.setVideoIsStopped(false);
            mediaService.setVideoIsReset(false);
            if (playerController.isPlayerBusy()) {
                Log.d(TAG, "vStart: player is busy, so stop it");
                playerController.stop();
            }
            currentUniqueCode = uniqueCode;
            resetPlayer();

            VideoHelper.videoEncryption("", "", 0, playerHelper.getVideoEncryptParams());
            startPlayer(videoUrl, uniqueCode);
        }
    }

    public void vStop() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStop");
            mediaService.stopIJKVideo();
        }
    }

    public void startPlayer(String videoUrl, String uniqueCode) {
        synchronized (IjkPlayerController.class) {
            mediaService.startIJKVideo(videoUrl, uniqueCode);
        }
    }
}
