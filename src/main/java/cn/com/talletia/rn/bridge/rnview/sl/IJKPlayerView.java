/*
 * Hosts the video surface of a camera IJK player inside a React Native view and turns start,
 * pause, resume, seek, speed and stop requests into calls on a shared media service. The service,
 * its player controller and its helper are fetched once in the constructor; when the service is
 * missing, the methods that need it log and return. Most methods lock on the IjkPlayerController
 * class, so calls from any view run one at a time, and the lock is reentrant, so vStart can call
 * startPlayer and take it again. Starting sorts the source into a numeric play type kept in the
 * shared VideoPlayParam, resets the player on a background thread when the source differs from the
 * last one, and then hands off to the service.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerVideoView;

import ijk.media.player.IjkMediaPlayerHelper;

@SuppressLint("ViewConstructor")
public class IJKPlayerView extends FrameLayout {
    public static final String TAG = "IJKPlayerView";

    /**
     * Static, so every instance shares one value; the constructor, vSeekTo and both vStart
     * overloads clear it, and nothing in this class sets it to true.
     */
    public static boolean isPause = false;//是否暂停

    /**
     * Shared singleton, so play type and flags written here are seen by any other code reading
     * VideoPlayParam.
     */
    public final VideoPlayParam playParam;
    public final CameraIJKMediaService mediaService;
    /**
     * Together with playerHelper, null exactly when mediaService is null.
     */
    public final IjkPlayerController playerController;
    public final IjkMediaPlayerHelper playerHelper;

    public IJKPlayerView(@NonNull Context context) {
        super(context);
        // A new view starts unpaused, which also clears the flag for any view created earlier.
        isPause = false;
        playParam = VideoPlayParam.getInstance();
        mediaService = IOTCameraIJKModule.getInstance().getCameraIJKMediaService();
        if (mediaService != null) {
            playerController = mediaService.getIjkPlayerController();
            playerHelper = mediaService.getIjkMediaPlayerHelper();
        } else {
            playerController = null;
            playerHelper = null;
        }

        reloadVideoView(context);
    }


    /**
     * 重新加载播放控件
     */
    public final void reloadVideoView(Context context) {
        // Same lock as start, stop and seek, so the controller never switches surfaces in the
        // middle of one of those calls.
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "reloadIJKVideoView");
            if (playerController == null) {
                Log.e(TAG, "reloadIJKVideoView: ijkPlayerController is null, so return");
                return;
            }

            // Drops the controller's current surface from this layout before adding a new one, so
            // repeated reloads leave a single surface here.
            removeView(playerController.getVideoView());
            IjkPlayerVideoView videoView = new IjkPlayerVideoView(context, playerController, 2);
            // The controller is pointed at the new surface before it is added, so from now on it
            // renders into this view.
            playerController.setVideoView(videoView);
            addView(videoView);
        }
    }


    /**
     * 重置播放器
     */
    public final void resetPlayer() {
        Log.d(TAG, "resetIjkPlayer");
        if (mediaService == null) {
            Log.e(TAG, "resetIjkPlayer: cameraIJKMediaService is null, so return");
            return;
        }
        // Interrupts any reset still running from an earlier call and waits for it to end, as a
        // start joins only the newest one. This happens even when the controller is null.
        Thread thread = mediaService.getPlayerResetThread();
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (playerController == null) {
            Log.e(TAG, "resetIjkPlayer: ijkPlayerController is null, so return");
            return;
        }

        // The reset runs on its own thread, so a caller holding the class lock, such as vStart,
        // does not wait for it to finish.
        thread = new Thread(playerController::reset);
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());

        thread.start();
        // Stored on the service so the next call can find this thread, interrupt it and join it.
        mediaService.setPlayerResetThread(thread);
    }

    /**
     * 开始视频播放，根据不同的播放类型来判断对应的播放接口
     *
     * @param videoPlayType 视频播放类型
     * @param devId         设备id
     * @param path          播放的数据或地址
     * @param jsonUrl       jsonUrl
     */
    public final void startPlayVideo(int videoPlayType, String devId, String path, String jsonUrl) {
        // Expects the play type already chosen by vStart; 41, set by the two-argument vStart, is
        // not one of the cases below, which is why that path calls startPlayer itself.
        if (mediaService == null) {
            Log.e(TAG, "startPlayVideo: cameraIJKMediaService is null, so return");
            return;
        }

        // Types 1, 3, 7, 8, 51 and 52 play the path directly. Type 42 uses devId and path, and
        // type 6 uses devId and jsonUrl. Any other value (no kind found, e.g. a QiNiu video without
        // a devId) plays nothing, so the playing flag vStart set is cleared for the next start.
        switch (videoPlayType) {
            case 1:
            case 3:
                startPlayer(path);
                break;
            case 42:
                mediaService.tfIJKPlay(devId, path);
                break;
            case 6:
                mediaService.qiuNiuIJKPlay(devId, jsonUrl);
                break;
            case 51:
            case 52:
            case 8:
            case 7:
                startPlayer(path);
                break;
            default:
                mediaService.setVideoIsPlaying(false);
                break;
        }
    }

    /**
     * 设置播放链接
     *
     * @param videoUrl 播放链接
     */
    public void startPlayer(String videoUrl) {
        synchronized (IjkPlayerController.class) {
            if (mediaService == null) {
                Log.e(TAG, "startPlayer: cameraIJKMediaService is null, so return");
                return;
            }
            mediaService.startIJKVideo(videoUrl);
        }
    }

    /**
     * 视频暂停
     */
    public void vPause() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vPause");
            if (mediaService == null) {
                Log.e(TAG, "vPause: cameraIJKMediaService is null, so return");
                return;
            }
            mediaService.pauseIJKVideo();
        }
    }

    /**
     * 视频继续播放
     */
    public void vResume() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vResume");
            if (mediaService == null) {
                Log.e(TAG, "vResume: cameraIJKMediaService is null, so return");
                return;
            }
            mediaService.resumeIJKVideo();
        }
    }

    /**
     * 视频指定播放时间
     *
     * @param time 指定的时间
     */
    public void vSeekTo(long time) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSeekTo: time = " + time);
            isPause = false;
            if (mediaService == null) {
                Log.e(TAG, "vSeekTo: cameraIJKMediaService is null, so return");
                return;
            }
            // After seeking, playback is marked as running, the periodic rate and progress task is
            // stopped, and the new position is sent to React Native once.
            mediaService.seekToIJKVideo(time);
            playParam.setVideoIsPlaying(true);
            mediaService.stopRateAndProgressTask();
            mediaService.sendProgressToRn();
        }
    }

    /**
     * 视频指定倍速播放
     *
     * @param speed 设定的倍速
     */
    public void vSpeedAt(float speed) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vSpeedAt: speed = " + speed);
            if (playerController == null) {
                Log.e(TAG, "vSpeedAt: ijkPlayerController is null, so return");
                return;
            }
            // Live video keeps normal speed; a speed request is logged and ignored.
            if (!playParam.isLiveVideo()) {
                playerController.setSpeed(speed);
            }
        }
    }

    /**
     * tf卡录播视频播放
     *
     * @param type     播放类型
     * @param videoUrl 视频地址
     */
    public void vStart(String type, String videoUrl) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");
            if (mediaService == null) {
                Log.e(TAG, "vStart: cameraIJKMediaService is null, so return");
                return;
            }

            // A second start while the playing flag is set is refused; the flag is cleared only by
            // paths in this class that end up playing nothing, or by the service.
            if (mediaService.videoIsPlaying()) {
                Log.e(TAG, "vStart: video is playing, so return");
                return;
            }
            // The flags are set before any work, so a start that arrives during this one is
            // refused by the check above.
            mediaService.setVideoIsPlaying(true);
            mediaService.setVideoIsStopped(false);
            mediaService.setVideoIsReset(false);

            // A busy player is stopped before the shared parameters are cleared and replaced.
            if (playerController.isPlayerBusy()) {
                Log.d(TAG, "vStart: player is busy, so stop it");
                playerController.stop();
            }

            isPause = false;
            playParam.clearVideoParam();
            playParam.setPlayType(type);
            // No classification here: the source is always treated as a TF card recording with
            // type 41.
            playParam.setVideoPlayType(41);
            Log.d(TAG, "vStart: it is a tf video");

            // The player is reset only when VideoHelper reports a different source, so restarting
            // the same URL keeps the current player state.
            if (!VideoHelper.isSameVideoPlay(videoUrl)) {
                resetPlayer();

                // After a reset, the helper's encryption parameters go to videoEncryption with two
                // empty strings and 0.
                VideoHelper.videoEncryption("", "", 0, playerHelper.getVideoEncryptParams());
            }

            //给播放器设置播放数据
            startPlayer(videoUrl);
        }
    }

    /**
     * 视频停止
     */
    public void vStop() {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStop");

            if (mediaService == null) {
                Log.e(TAG, "vStop: cameraIJKMediaService is null, so return");
                return;
            }
            mediaService.stopIJKVideo();
        }
    }

    /**
     * 直播、回放、本地视频、tf卡视频等播放
     *
     * @param path    播放路径
     * @param type    视频播放类型
     * @param devId   设备id
     * @param jsonUrl jsonUrl
     */
    public void vStart(final String path, final String type, String devId, String jsonUrl) {
        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "vStart!!!");
            if (mediaService == null) {
                Log.e(TAG, "vStart: cameraIJKMediaService is null, so return");
                return;
            }

            if (mediaService.videoIsPlaying()) {
                Log.e(TAG, "vStart: video is playing, so return");
                return;
            }
            mediaService.setVideoIsPlaying(true);
            mediaService.setVideoIsStopped(false);
            mediaService.setVideoIsReset(false);

            if (playerController.isPlayerBusy()) {
                Log.d(TAG, "vStart: player is busy, so stop it");
                playerController.stop();
            }

            isPause = false;
            playParam.clearVideoParam();
            playParam.setPlayType(type);

            if (TextUtils.isEmpty(jsonUrl)) {
                if (!TextUtils.isEmpty(devId)) {
                    playParam.setVideoPlayType(42);
                    Log.d(TAG, "vStart: it is a tf video");
                } else {
                    if (VideoHelper.isLocalShortVideo(path)) {
                        playParam.setVideoPlayType(8);
                        Log.d(TAG, "vStart: it is a smb local video");
                    } else {
                        if (TextUtils.isEmpty(path)) {
                            // Nothing plays, so the playing flag set above is cleared for the
                            // next start.
                            Log.e(TAG, "vStart: path is empty, so return");
                            mediaService.setVideoIsPlaying(false);
                            return;
                        } else {
                            if (path.startsWith("smb://")) {
                                playParam.setVideoPlayType(7);
                                Log.d(TAG, "vStart: it is a smb video");
                            } else {
                                // A VTCP URL with no record type is live (1); "alarm" gives 51 and
                                // "manual" gives 52.
                                String recType = VideoHelper.getRecTypeFormVTCPVideoUrl(path);
                                if (recType == null) {
                                    playParam.setVideoPlayType(1);
                                    Log.d(TAG, "vStart: it is a VTCP live video");
                                } else if ("alarm".equals(recType)) {
                                    playParam.setVideoPlayType(51);
                                    Log.d(TAG, "vStart: it is a VTCP alarm video");
                                } else if ("manual".equals(recType)) {
                                    playParam.setVideoPlayType(52);
                                    Log.d(TAG, "vStart: it is a VTCP cloud video");
                                }
                            }
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(devId)) {
                playParam.setVideoPlayType(6);
            } else {
                Log.d(TAG, "vStart: qiNiu Video must have a devId! video playing failed!");
            }

            // Read back from playParam, so when no branch above set a type, this is whatever
            // clearVideoParam left.
            int videoPlayType = playParam.getVideoPlayType();
            Log.d(TAG, "vStart: videoPlayType = " + videoPlayType);

            // This comparison also takes the play type and jsonUrl, unlike the two-argument start,
            // which compares only the URL.
            if (!VideoHelper.isSameVideoPlay(videoPlayType, path, jsonUrl)) {
                Log.d(TAG, "vStart: different video play!");
                //需要重置播放器
                resetPlayer();

                VideoHelper.videoEncryption("", "", 0, playerHelper.getVideoEncryptParams());
            }

            //开始播放
            startPlayVideo(videoPlayType, devId, path, jsonUrl);
        }
    }
}
