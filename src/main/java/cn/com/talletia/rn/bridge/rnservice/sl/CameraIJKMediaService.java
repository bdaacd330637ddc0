/*
 * Runs one video player for a React Native camera screen: it starts, pauses, resumes, seeks, stops
 * and resets playback, and turns on or off audio playback, two-way talk, progress reports and
 * bit-rate reports. The public playback methods serialize on the IjkPlayerController class
 * monitor. Audio work serializes on the RealTimeSpeechUtil class monitor and runs on the sound
 * pool from ThreadPoolUtil, deferring itself through the status helper until the player is
 * playing. The progress and bit-rate loops run on the video pool and end once their volatile flags
 * are cleared. State changes and results reach JavaScript as events through
 * IOTCameraIJKModule.sendEventToJs.
 */
package cn.com.talletia.rn.bridge.rnservice.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.OkHttpClientUtils;
import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.listener.IjkPlayerStatusListener;
import cn.com.talletia.rn.bridge.rnutils.sl.QiNiuVideoPlayUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.RealTimeSpeechUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.listener.tfvideo.TFVideoPlayResponseListener;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.welvitor.homecare.SmartHomeCloudRequest;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import lib.zte.homecare.okhttp.ServerAPI;

import org.json.JSONObject;

/**
 * Each instance builds its own controller, player helper and status listener, but shares the
 * VideoPlayParam instance and the pools obtained from ThreadPoolUtil.
 */
public class CameraIJKMediaService {

    private static final String TAG = "CameraIJKMediaService";

    /**
     * Event that carries the value returned by getCurrentPosition while the offline progress loop
     * runs.
     */
    private static final String EVENT_OFFLINE_PLAYER = "offlinePlayer";
    private static final String EVENT_GET_SPEED_RATE = "getSpeedRate";
    /**
     * Sent with 1 when an SMB path resolves to a play URL and with 0 when it does not.
     */
    private static final String EVENT_GET_SMB_CONNECT_STATE = "getSmbConnectState";

    /**
     * Play type that selects the offline branch on start and resume: sound on plus the progress
     * loop, instead of the bit-rate loop.
     */
    private static final String OFFLINE = "offline";//离线，即本地视频

    private static final long VIDEO_PERCENT_TIME = 500;//回放每500毫秒更新一次
    /**
     * The bit-rate loop sends one event per pass, so each report is a sample taken about one
     * second after the previous one.
     */
    private static final long DELAY_TIME = 1000;//延时1000毫秒获取网速

    /**
     * Volatile because the public setters can change these outside the class-level lock. Stop and
     * reset return early only when nothing plays and their own flag is already set, so clearing a
     * flag forces the next call to run.
     */
    private volatile boolean videoIsPlaying, videoIsReset, videoIsStopped;
    /**
     * Loop conditions for the two report tasks; clearing one ends its loop at the next check,
     * after the current sleep.
     */
    private volatile boolean needProgress, needSpeedRate, realTimeSpeechOpen;
    /**
     * audioIsPlaying records that user sound is on, so ending talk leaves playback audio alone;
     * soundOpen makes repeat enableSound calls return early.
     */
    private volatile boolean audioIsPlaying, soundOpen;
    private BaseThreadPool soundPlayThreadPool, videoPlayThreadPool;
    /**
     * Non-null means a loop has been submitted; each task nulls its own field in finally, so the
     * sendXToRn methods start one loop at a time.
     */
    private volatile Runnable updateProgressTask, speedRateTask;

    private final Context context;
    private final VideoPlayParam videoPlayParam;
    private final IjkPlayerController ijkPlayerController;
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;
    private final IjkMediaPlayerStatusHelper statusHelper;//播放器状态监听
    private final IjkPlayerStatusListener ijkPlayerStatusListener;//播放器状态监听实现类

    /**
     * Fair lock handed to the TF stream-token response listener.
     */
    private final ReentrantLock lock;//视频流token获取锁
    /**
     * Set from outside through the setter; startIJKVideo joins it before starting a new stream.
     */
    private Thread playerResetThread;
    private final RealTimeSpeechUtil realTimeSpeechUtil;

    /**
     * The status helper is shared by the controller and the listener, and the listener also gets
     * this service, so player state callbacks can reach back into it.
     */
    public CameraIJKMediaService(Context context) {
        this.context = context;
        statusHelper = new IjkMediaPlayerStatusHelper();
        ijkPlayerController = new IjkPlayerController(context, statusHelper);
        ijkMediaPlayerHelper = new IjkMediaPlayerHelper(false);
        ijkPlayerStatusListener = new IjkPlayerStatusListener(this, statusHelper);

        videoPlayParam = VideoPlayParam.getInstance();
        lock = new ReentrantLock(true);
        realTimeSpeechUtil = new RealTimeSpeechUtil();
    }

    /**
     * Registers the listener once; start and resume both call this before the player starts.
     */
    private void registerIjkPlayerStatusListener() {
        // 注册播放器监听
        if (!statusHelper.isListenerRegister()) {
            statusHelper.registerListener(ijkPlayerStatusListener);
        }
    }

    /**
     * Called on every start, before the video path is set, so the native libraries and the helper
     * are ready for the chosen play type.
     */
    private void initMediaPlayer(int videoPlayType) {
        //加载native库
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();
        ijkMediaPlayerHelper.init(videoPlayType);
    }

    /**
     * Returns at once when audio already plays, so sound and talk never start playback twice. Java
     * monitors are reentrant, so realTimeSpeech can call this while holding the same class lock.
     */
    private void playAudio() {
        synchronized (RealTimeSpeechUtil.class) {
            if (realTimeSpeechUtil.isAudioPlaying()) {
                return;
            }
            //打开音频播放
            realTimeSpeechUtil.startPlayAudio(context, ijkPlayerController);
            Log.d(TAG, "playAudio: audio is playing");
        }
    }

    /**
     * Starts playback audio first when user sound is off, then sets the talk flag to 0, reads the
     * player's sample rate and initializes the algorithm module with it before sending starts.
     * Sending needs the rate, so this order must stay. audioIsPlaying is left untouched here,
     * which lets stopRealTimeSpeech tell talk-started playback from user sound.
     */
    private void realTimeSpeech(IjkMediaPlayer ijkMediaPlayer, String audioSendUrl, Callback callback) {
        synchronized (RealTimeSpeechUtil.class) {

            if (!audioIsPlaying) {
                Log.d(TAG, "realTimeSpeech: audio is not playing and needs to play");
                playAudio();//打开音频播放
            }

            ijkMediaPlayer.SetRealTimeTalkFlag(0);
            int sampleRate = ijkMediaPlayer.GetAudioSampleRate();//获取采样率
            ijkMediaPlayer.CldAlgInit(sampleRate);//初始化算法模块

            //打开对讲发送
            realTimeSpeechUtil.startSendAudio(false, audioSendUrl, callback);
            Log.d(TAG, "realTimeSpeech: audio is sending");
        }
    }

    /**
     * Work runs on the sound pool. If the player is already playing, audio starts now; otherwise
     * the same steps are queued with the status helper to run once playing begins. Success is
     * reported to the callback as 1. If submitting fails, the task is removed from the pool and
     * the callback is never invoked.
     */
    private void startPlayAudio(Callback callback, boolean needMute) {

        Runnable runnable = () -> {
            Log.d(TAG, "startPlayAudio");
            if (ijkPlayerController.isPlayerPlaying()) {

                if (needMute) {
                    ijkMediaPlayerHelper.getIjkMediaPlayer().SetPlayerMute(0);//静音---离线功能专用
                }

                playAudio();

                audioIsPlaying = true;

                if (callback != null) {
                    callback.invoke(1);
                }

            } else {
                Log.d(TAG, "startPlayAudio: wait for player playing");
                statusHelper.soundWaitForPlaying(() -> {

                    if (needMute) {
                        ijkMediaPlayerHelper.getIjkMediaPlayer().SetPlayerMute(0);//静音---离线功能专用
                    }

                    playAudio();

                    audioIsPlaying = true;

                    if (callback != null) {
                        callback.invoke(1);
                    }
                });
            }
        };

        // The field is reassigned on each call and only used for this submission.
        soundPlayThreadPool = ThreadPoolUtil.getSoundPlayThreadPool();
        try {
            soundPlayThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            soundPlayThreadPool.remove(runnable);
        }
    }

    /**
     * Variant used by startIJKVideo for offline play: no callback and no mute call.
     */
    private synchronized void enableSound() {
        if (soundOpen) {
            return;
        }
        soundOpen = true;

        Log.d(TAG, "enableSound");
        startPlayAudio(null, false);
    }

    /**
     * When sound is already on, the callback still gets 1 at once, so JavaScript always hears
     * back. needMute is true here, so the SetPlayerMute(0) call also runs on the resume path,
     * which passes a null callback.
     */
    public synchronized void enableSound(Callback callback) {
        if (soundOpen) {
            if (callback != null) {
                callback.invoke(1);
            }
            return;
        }
        soundOpen = true;

        Log.d(TAG, "enableSound");
        startPlayAudio(callback, true);//静音---离线功能专用
    }

    /**
     * Stops talk sending as well as playback, so turning sound off also ends talk audio, then
     * clears audioIsPlaying.
     */
    private void stopPlayAudio() {
        synchronized (RealTimeSpeechUtil.class) {
            //关闭音频播放、发送
            if (realTimeSpeechUtil != null) {
                if (realTimeSpeechUtil.isAudioSending()) {
                    realTimeSpeechUtil.stopSendAudio();
                }
                if (realTimeSpeechUtil.isAudioPlaying()) {
                    realTimeSpeechUtil.stopPlayAudio();
                }
            }
            audioIsPlaying = false;
        }
    }

    /**
     * soundOpen is cleared before stopping so a later enable is not short-circuited.
     */
    public synchronized void disableSound() {
        soundOpen = false;
        stopPlayAudio();
    }

    /**
     * Takes the player object the helper holds at call time; the deferred talk start keeps using
     * that object.
     */
    public synchronized void enableRealTimeSpeech(String audioSendUrl, Callback callback) {
        realTimeSpeechOpen = true;
        startRealTimeSpeech(ijkMediaPlayerHelper.getIjkMediaPlayer(), audioSendUrl, callback);
    }

    /**
     * Same pattern as startPlayAudio: run now if the player is playing, else wait on the status
     * helper's talk hook; a failed submit removes the task.
     */
    private void startRealTimeSpeech(IjkMediaPlayer ijkMediaPlayer, String audioSendUrl, Callback callback) {

        Runnable runnable = () -> {
            Log.d(TAG, "startRealTimeSpeech");
            if (ijkPlayerController.isPlayerPlaying()) {
                realTimeSpeech(ijkMediaPlayer, audioSendUrl, callback);

            } else {
                Log.d(TAG, "startRealTimeSpeech: wait for player playing");
                statusHelper.realTimeSpeechWaitForPlaying(() ->
                        realTimeSpeech(ijkMediaPlayer, audioSendUrl, callback));
            }
        };

        soundPlayThreadPool = ThreadPoolUtil.getSoundPlayThreadPool();
        try {
            soundPlayThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            soundPlayThreadPool.remove(runnable);
        }
    }

    /**
     * Playback audio stops only when user sound is off. Example: sound on, then talk on, then talk
     * off leaves audioIsPlaying true, so playback keeps running and only sending stops.
     */
    private void stopRealTimeSpeech() {
        synchronized (RealTimeSpeechUtil.class) {
            //关闭音频发送
            if (realTimeSpeechUtil != null) {
                if (realTimeSpeechUtil.isAudioSending()) {
                    realTimeSpeechUtil.stopSendAudio();
                }

                if (!audioIsPlaying && realTimeSpeechUtil.isAudioPlaying()) {
                    realTimeSpeechUtil.stopPlayAudio();
                }
            }
        }
    }

    public synchronized void disableRealtimeSpeech() {
        realTimeSpeechOpen = false;
        stopRealTimeSpeech();
    }

    /**
     * Turns an SMB path into a play URL. On null it sends SMB state 0 and player status -1, marks
     * the video as not playing and returns an empty string; on success it sends state 1.
     */
    public String getHttpUrl(String videoUrl) {
        Log.d(TAG, "playNasVideo: url = " + videoUrl);
        videoUrl = ijkMediaPlayerHelper.playBySmb(videoUrl);
        if (videoUrl == null) {
            Log.e(TAG, "playHttpVideo: SMB play URL is null, sending error event");
            IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 0);
            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);
            setVideoIsPlaying(false);
            return "";
        }
        Log.d(TAG, "playHttpVideo: SMB play URL = " + videoUrl);
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 1);//表示成功
        return videoUrl;
    }

    /**
     * No-op unless playing. Setting IJKPlayerView.isPause makes a running progress loop exit.
     * Sound and the progress flag are turned off, while talk and the bit-rate loop are left as
     * they are.
     */
    public void pauseIJKVideo() {

        synchronized (IjkPlayerController.class) {
            Log.d(TAG, "pauseIJKVideo = videoIsPlaying = " + videoIsPlaying);
            if (!videoIsPlaying) {
                return;
            }

            Log.d(TAG, "pauseIJKVideo");
            IJKPlayerView.isPause = true;

            int state = ijkPlayerController.getPlayerState();
            Log.d(TAG, "pauseIJKVideo: sate = " + state);

            disableSound();
            setNeedProgress(false);

            ijkPlayerController.pause();

            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
        }
    }

    /**
     * recordId must hold a JSON object; if parsing or play throws, the error is printed and
     * nothing plays.
     */
    public void qiuNiuIJKPlay(String devId, String recordId) {
        Log.d(TAG, "qiNiuIJKPlay: qiNiu video play!");
        videoPlayParam.setDevId(devId);

        try {
            JSONObject jsonObject = new JSONObject(recordId);

            QiNiuVideoPlayUtil qiNiuVideoPlayUtil = new QiNiuVideoPlayUtil(this, jsonObject);
            qiNiuVideoPlayUtil.play(ijkMediaPlayerHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only when nothing plays and a reset already happened. Otherwise it ends sound, talk
     * and both loops before stop() and reset(); it differs from stopIJKVideo only by the reset()
     * call and the flag it sets.
     */
    public void resetIJKVideo() {

        synchronized (IjkPlayerController.class) {
            if (!videoIsPlaying && videoIsReset) {
                return;
            }

            Log.d(TAG, "resetIJKVideo");
            IJKPlayerView.isPause = true;
            disableSound();
            disableRealtimeSpeech();
            stopRateAndProgressTask();

            ijkPlayerController.stop();
            ijkPlayerController.reset();

            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
            videoIsReset = true;

            if (videoPlayParam.isSmbVideo()) {
                ijkMediaPlayerHelper.stopSmb();
            }
        }
    }

    /**
     * Flags are set before start() so a concurrent stop or reset sees a playing video. Offline
     * play turns sound on through the public method and restarts the progress loop; other types
     * only turn sound off, and the bit-rate loop is not restarted here.
     */
    public void resumeIJKVideo() {

        synchronized (IjkPlayerController.class) {
            if (videoIsPlaying) {
                Log.e(TAG, "resumeIJKVideo: video is playing, so return");
                return;
            }

            Log.d(TAG, "resumeIJKVideo");
            IJKPlayerView.isPause = false;
            setVideoIsPlaying(true);
            videoIsStopped = false;
            videoIsReset = false;

            String videoType = videoPlayParam.getPlayType();
            int state = ijkPlayerController.getPlayerState();
            Log.d(TAG, "resumeIJKVideo: type = " + videoType + ", and sate = " + state);

            registerIjkPlayerStatusListener();//注册播放器监听
            ijkPlayerController.start();

            IOTCameraIJKModule.keepScreenOn(true);

            if (OFFLINE.equals(videoType)) {
                enableSound(null);
                sendProgressToRn();
            } else {
                disableSound();
            }
        }
    }

    /**
     * Forwards the seek under the class lock without checking play state.
     */
    public void seekToIJKVideo(long msec) {
        synchronized (IjkPlayerController.class) {
            ijkPlayerController.seekTo(msec);
        }
    }

    /**
     * The flag is set before the null check so a loop that is still running keeps going instead of
     * a second one starting.
     */
    public synchronized void sendProgressToRn() {
        setNeedProgress(true);

        if (updateProgressTask == null) {

            updateProgressTask = () -> {
                try {
                    // Each pass reports only in PLAYING or PLAYBACK_COMPLETED, ends after the
                    // completed report, and otherwise waits 500 ms; ten seconds of playing gives
                    // about 20 events.
                    while (needProgress) {
                        Log.d(TAG, "updateProgress isPause = " + IJKPlayerView.isPause);
                        //暂停时，避免一直Log日志，故不用sleep方法暂停线程
                        if (IJKPlayerView.isPause) {
                            break;
                        }

                        int playerState = ijkPlayerController.getPlayerState();
                        Log.d(TAG, "playerSate = " + playerState);
                        if (playerState == IjkPlayerController.STATE_PLAYING
                                || playerState == IjkPlayerController.STATE_PLAYBACK_COMPLETED) {//播放状态---> 更新进度
                            int currentTime = ijkPlayerController.getCurrentPosition();
                            Log.d(TAG, "updateProgress currentTime = " + currentTime + ", totalTime = " + ijkPlayerController.getDuration());
                            IOTCameraIJKModule.sendEventToJs(EVENT_OFFLINE_PLAYER, currentTime);
                            if (playerState == IjkPlayerController.STATE_PLAYBACK_COMPLETED) {//播放完成。结束循环
                                break;
                            }
                        }
                        Thread.sleep(VIDEO_PERCENT_TIME);//延时
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Nulling in finally lets the next sendProgressToRn submit a fresh loop.
                    updateProgressTask = null;
                }
            };

            videoPlayThreadPool = ThreadPoolUtil.getVideoPlayThreadPool();

            try {
                videoPlayThreadPool.execute(updateProgressTask);
            } catch (Exception e) {
                videoPlayThreadPool.remove(updateProgressTask);
                e.printStackTrace();
            }
        }
    }

    /**
     * Only clears the flags; each loop ends on its own at its next check.
     */
    public void stopRateAndProgressTask() {
        setNeedSpeedRate(false);//网速
        setNeedProgress(false);//进度条
    }

    /**
     * Stores the device id and path, then builds the stream-token query with reqtype 9, quality 0
     * and the current encrypt mode and sends it asynchronously; the response listener gets the
     * lock and the player helper. Exceptions while building or sending are printed and dropped.
     */
    public void tfIJKPlay(String oid, String url) {
        Log.d(TAG, "tfIJKPlay: tf video play!");
        videoPlayParam.setDevId(oid);
        videoPlayParam.setVideoPath(url);

        try {
            // 获取TFCard流token
            Map<String, String> param = new HashMap<>();
            param.put("oid", oid);
            param.put("reqtype", "9");
            param.put("quality", "0");
            param.put("encryptmode", String.valueOf(TFQueryRsyncHelper.getInstance().getEncryptMode()));

            String requestUrl = SmartHomeCloudRequest.getUrl(ServerAPI.getHOSTNAME() + "/api/v3/get-stream-token",
                    param);
            OkHttpClientUtils.sendGetRequestAsync(requestUrl,
                    "/api/v3/get-stream-token",
                    TFVideoPlayResponseListener.getInstance(lock, ijkMediaPlayerHelper));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-loop pattern as sendProgressToRn, reporting once per second.
     */
    public synchronized void sendSpeedRateToRn() {
        setNeedSpeedRate(true);

        if (speedRateTask == null) {

            speedRateTask = () -> {
                long bitRate = 0;
                String rate;
                try {
                    while (needSpeedRate) {
                        // The rate is read only while playing; in any other state the loop reports
                        // 0 b/s because bitRate is reset after each pass.
                        if (ijkPlayerController.getPlayerState() == IjkPlayerController.STATE_PLAYING) {//播放状态
                            bitRate = ijkPlayerController.getBitRate();
                        }

                        // Integer division truncates. Examples: 500 gives "500 b/s"; 5000 gives
                        // 5000/1024 = 4, so "4 Kb/s"; 2,500,000 gives 2441, then 2441/1024 = 2, so
                        // "2 Mb/s".
                        if (bitRate < 1024) {
                            rate = (int) bitRate + " b/s";
                        } else {
                            bitRate /= 1024;
                            if (bitRate < 1024) {
                                rate = (int) bitRate + " Kb/s";
                            } else {
                                bitRate /= 1024;
                                rate = (int) bitRate + " Mb/s";
                            }
                        }

                        Log.d(TAG, "rate = " + rate);
                        IOTCameraIJKModule.sendEventToJs(EVENT_GET_SPEED_RATE, rate);
                        Thread.sleep(DELAY_TIME);//延时
                        bitRate = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    speedRateTask = null;
                }
            };

            videoPlayThreadPool = ThreadPoolUtil.getVideoPlayThreadPool();
            try {
                videoPlayThreadPool.execute(speedRateTask);
            } catch (Exception e) {
                videoPlayThreadPool.remove(speedRateTask);
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the shared VideoPlayParam in step with the local flag.
     */
    public void setVideoIsPlaying(boolean videoIsPlaying) {
        this.videoIsPlaying = videoIsPlaying;
        videoPlayParam.setVideoIsPlaying(videoIsPlaying);
    }

    /**
     * Starts a stream under the class lock. It first waits for any pending reset thread and gives
     * up if interrupted while waiting. When the app is stopped, it stores the URL for a later
     * start. An SMB path is converted to a play URL, and any other path must match the current
     * page type. It then sets the flags, prepares the player, sets the path and starts the loop
     * that fits the play type.
     */
    public void startIJKVideo(String videoUrl) {

        synchronized (IjkPlayerController.class) {

            if (playerResetThread != null) {

                try {
                    playerResetThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "startIJKVideo: playerResetThread is interrupted by next playing, so return");
                    playerResetThread = null;
                    return;
                }

                playerResetThread = null;
            }

            // The URL is parked in VideoPlayParam, and no flag changes, so a later caller can
            // start it.
            if (AppStatusService.getInstance().isAppStop()) {
                videoPlayParam.setStopVideoUrl(videoUrl);//待启动播放
                Log.e(TAG, "startIJKVideo: app is at stopping status, so return");
                return;
            }

            Log.d(TAG, "startIJKVideo");
            String videoType = videoPlayParam.getPlayType();
            Log.d(TAG, "startIJKVideo: type = " + videoType + ", and url = "
                    + VideoHelper.maskToken(videoUrl));

            if (videoPlayParam.isSmbVideo()) {
                videoUrl = ijkMediaPlayerHelper.playBySmb(videoUrl);
                if (videoUrl == null) {
                    Log.e(TAG, "startIJKVideo: smb play url is null, so return");
                    IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 0);

                    IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);

                    setVideoIsPlaying(false);
                    return;
                }
                Log.d(TAG, "startIJKVideo: smb play url = " + videoUrl);
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_SMB_CONNECT_STATE, 1);//表示成功

            } else {
                // Each page type accepts only its own video kind: 0 live, 1 alarm, 2 TF card, 3
                // cloud, 4 local short video. A mismatch sends player status -1 and marks the
                // video as not playing.
                int pageType = CameraParams.getInstance().getVideoType();

                switch (pageType) {
                    case 0://直播页
                        if (!videoPlayParam.isLiveVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play live video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);

                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 2://TF卡回放页
                        if (!videoPlayParam.isTFVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play tf video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);

                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 3://云回放页
                        if (!videoPlayParam.isCloudVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play cloud video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);

                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 1://告警视频页
                        if (!videoPlayParam.isAlarmVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play alarm video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);

                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    case 4://本地短视频页
                        if (!videoPlayParam.isLocalShortVideo()) {
                            Log.e(TAG, "startIJKVideo: this page should only play local video, so return");
                            IOTCameraIJKModule.sendEventToJs("getPlayerStatus", -1);

                            setVideoIsPlaying(false);
                            return;
                        }
                        break;
                    // Page types other than 0 to 4 accept any play type.
                    default:
                        break;
                }
            }

            // Set as resume does, also for a start that a stop came before (a stream token answered
            // after the stop, a deferred start replayed on resume), so the next stop or reset acts.
            setVideoIsPlaying(true);
            videoIsStopped = false;
            videoIsReset = false;

            registerIjkPlayerStatusListener();//注册播放器监听
            // The player must be initialized for the play type before the path is set on the
            // controller.
            initMediaPlayer(videoPlayParam.getVideoPlayType());
            ijkMediaPlayerHelper.setVideoPath(ijkPlayerController, videoUrl);

            IOTCameraIJKModule.keepScreenOn(true);

            if (OFFLINE.equals(videoType)) {
                // The private variant is used here, so the offline start makes no mute call,
                // unlike resume.
                enableSound();
                sendProgressToRn();
            } else {
                disableSound();
                sendSpeedRateToRn();
            }

            // Stores the URL after SMB conversion, so the last URL is the one actually played.
            if (!videoUrl.equals(videoPlayParam.getLastVideoPlayUrl())) {//不相同
                videoPlayParam.setLastVideoPlayUrl(videoUrl);
            }
        }
    }

    /**
     * Returns only when nothing plays and a stop already happened. Otherwise it ends sound, talk
     * and both loops, stops the controller and closes SMB access for SMB videos, but keeps the
     * player set up, unlike reset.
     */
    public void stopIJKVideo() {

        synchronized (IjkPlayerController.class) {
            if (!videoIsPlaying && videoIsStopped) {
                return;
            }

            Log.d(TAG, "stopIJKVideo");
            IJKPlayerView.isPause = true;
            disableSound();
            disableRealtimeSpeech();
            stopRateAndProgressTask();

            ijkPlayerController.stop();

            IOTCameraIJKModule.keepScreenOn(false);
            setVideoIsPlaying(false);
            videoIsStopped = true;

            if (videoPlayParam.isSmbVideo()) {
                ijkMediaPlayerHelper.stopSmb();
            }
        }
    }

    public boolean videoIsPlaying() {
        return videoIsPlaying;
    }

    public void setNeedProgress(boolean needProgress) {
        this.needProgress = needProgress;
    }

    /**
     * Lets outside code clear the flag so the next stopIJKVideo is not skipped.
     */
    public void setVideoIsStopped(boolean videoIsStopped) {
        this.videoIsStopped = videoIsStopped;
    }

    /**
     * Lets outside code clear the flag so the next resetIJKVideo is not skipped.
     */
    public void setVideoIsReset(boolean videoIsReset) {
        this.videoIsReset = videoIsReset;
    }

    public Thread getPlayerResetThread() {
        return playerResetThread;
    }

    public boolean isRealTimeSpeechOpen() {
        return realTimeSpeechOpen;
    }

    public void setNeedSpeedRate(boolean needSpeedRate) {
        this.needSpeedRate = needSpeedRate;
    }

    public IjkPlayerController getIjkPlayerController() {
        return ijkPlayerController;
    }

    /**
     * The thread given here is joined by the next startIJKVideo before it plays.
     */
    public void setPlayerResetThread(Thread playerResetThread) {
        this.playerResetThread = playerResetThread;
    }

    public IjkMediaPlayerHelper getIjkMediaPlayerHelper() {
        return ijkMediaPlayerHelper;
    }
}
