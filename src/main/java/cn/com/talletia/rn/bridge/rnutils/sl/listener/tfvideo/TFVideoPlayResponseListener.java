/*
 * Handles responses to the stream-token request and, while the current video type is 2, turns the
 * token into a relay address, session key and play path. An AsyncTask then starts a TCP relay and,
 * once it reports ready, plays the video through a local HTTP URL on the relay's port. The outcome
 * goes to JS as getTFVideoPlayStatus, with 1 for success and 0 for failure. The relay object, the
 * last relay id, the play URL and the running task are static and shared by the listener and the
 * task. onSuccess starts a task only when none is running, and onPostExecute clears it.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.listener.tfvideo;

import android.os.AsyncTask;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

import com.lib.Tcprelay;
import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayerHelper;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import lib.zte.homecare.okhttp.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TFVideoPlayResponseListener implements ResponseListener {
    private static final String TAG = "TFVideoPlayResponseListener";

    private static final String EVENT_GET_TF_VIDEO_PLAY_STATUS = "getTFVideoPlayStatus";
    /**
     * Created again whenever the constructor runs, which happens only when no singleton exists.
     */
    private static Tcprelay tcprelay;
    /**
     * MIN_VALUE means no relay has been started, and stopTcp then does nothing.
     */
    private static int lastTcpRelayId = Integer.MIN_VALUE;
    private static MyTFVideoPlayTask myTFVideoPlayTask;
    /**
     * Holds the play path parsed in onSuccess until the task replaces it with the full local URL.
     */
    private static String url;
    private static TFVideoPlayResponseListener tfVideoPlayResponseListener;

    private final ReentrantLock lock;
    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;

    private TFVideoPlayResponseListener(ReentrantLock lock, IjkMediaPlayerHelper ijkMediaPlayerHelper) {
        tcprelay = new Tcprelay();
        this.lock = lock;
        this.ijkMediaPlayerHelper = ijkMediaPlayerHelper;
    }

    /**
     * Not synchronized, and later arguments are ignored until clear() drops the instance.
     */
    public static TFVideoPlayResponseListener getInstance(ReentrantLock lock, IjkMediaPlayerHelper ijkMediaPlayerHelper) {
        if (tfVideoPlayResponseListener == null) {
            tfVideoPlayResponseListener = new TFVideoPlayResponseListener(lock, ijkMediaPlayerHelper);
        }
        return tfVideoPlayResponseListener;
    }

    private static void onTFVideoPlayFail() {
        Log.d(TAG, "onTFVideoPlayFail");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_TF_VIDEO_PLAY_STATUS, 0);
    }

    private static void onTFVideoPlaySuccess() {
        Log.d(TAG, "onTFVideoPlaySuccess");
        IOTCameraIJKModule.sendEventToJs(EVENT_GET_TF_VIDEO_PLAY_STATUS, 1);
    }

    private static void startPlayer(String playVideoPath) {
        IJKPlayerView.isPause = false;
        CameraIJKMediaService cameraIJKMediaService = IOTCameraIJKModule.getInstance().getCameraIJKMediaService();
        if (cameraIJKMediaService != null) {
            cameraIJKMediaService.startIJKVideo(playVideoPath);
        }
    }

    @Override
    public void onError(String path, int errorCode, String errorMessage) {
        // Any request error reports a failure, whatever the path.
        onTFVideoPlayFail();
        Log.d(TAG, "error");
    }

    @Override
    public void onSuccess(String path, Object obj) {
        // The task takes the same lock in doInBackground, so token handling and relay start-up do
        // not overlap.
        synchronized (lock) {
            int videoType = CameraParams.getInstance().getVideoType();
            // videoType 2: TF卡视频
            if ("/api/v3/get-stream-token".equals(path) && (videoType == 2)) {
                JSONObject jsonObject = (JSONObject) obj;
                Log.d(TAG, "onSuccess: stream token received");
                VideoToken videoToken;
                try {
                    // The token is read from a "result" object when present, otherwise from the
                    // top level.
                    if (jsonObject.has("result")) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        videoToken = VideoHelper.getVideoToken(result);
                    } else {
                        videoToken = VideoHelper.getVideoToken(jsonObject);
                    }
                } catch (JSONException e) {
                    // A "result" that is no object: JS is told the play failed.
                    e.printStackTrace();
                    onTFVideoPlayFail();
                    return;
                }

                Map<String, String> videoMap = VideoHelper.parseTFVideoUrl(videoToken, VideoPlayParam.getInstance().getVideoPath());
                url = videoMap.get("playVideoPath");
                String ip = videoMap.get("ip");
                String port = videoMap.get("port");
                String hexSessionKey = VideoHelper.getHexSessionKey(videoToken.getDevId(),
                        TFQueryRsyncHelper.getInstance().getEthMac(), videoToken.getSessionKey());
                Log.d(TAG, "onSuccess: hexSessionKey generated");
                // A token arriving while a task is running starts no second task.
                if (myTFVideoPlayTask == null) {
                    myTFVideoPlayTask = new MyTFVideoPlayTask(ip, port, hexSessionKey, lock);
                    myTFVideoPlayTask.execute();
                }
            }
        }
    }

    public static class MyTFVideoPlayTask extends AsyncTask<Void, Void, String> {

        private final String ip;
        private final String port;
        private final String hexSessionKey;
        private final ReentrantLock lock;

        public MyTFVideoPlayTask(String ip, String port, String hexSessionKey, ReentrantLock lock) {
            this.ip = ip;
            this.port = port;
            this.hexSessionKey = hexSessionKey;
            this.lock = lock;
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                lock.lock();
                // The returned id is kept for stopTcp.
                lastTcpRelayId = tcprelay.Start(ip, port, true, hexSessionKey);
                int[] status = new int[2];
                // 最多等待6次，每次0.5s，直到中继状态为2
                int sleepTimes = 0;
                // status[0] is the relay state and status[1] is the local port used below.
                // GetStatus runs at most six times, each failed check sleeps 500 ms, and after the
                // sixth sleep the next pass returns "" without polling again.
                while (status[0] != 2) {
                    if (sleepTimes == 6) {
                        Log.d(TAG, "thread sleep for 3s, return the while of tcpRelayTask");
                        return "";
                    }
                    try {
                        tcprelay.GetStatus(status);
                        Log.d(TAG, "tcpRelayTask: info[0] = " + status[0]);
                        if (status[0] != 2) {
                            Log.d(TAG, "waiting tcp for 0.5s");
                            Thread.sleep(500);
                            sleepTimes++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                url = "http://127.0.0.1:" + status[1] + "/web/tf/" + url;
                Log.d(TAG, "httpRelayTask: tf video url = " + VideoHelper.maskToken(url));
                return url;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The check keeps unlock from running when lock() was never acquired.
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String playUrl) {
            // Both the timeout and an exception return "", so either one reports a failure.
            if (!"".equals(playUrl)) {
                onTFVideoPlaySuccess();
                startPlayer(playUrl);
            } else {
                onTFVideoPlayFail();
            }
            // Runs on the main thread and lets the next token response start a new task.
            myTFVideoPlayTask = null;
        }
    }

    public void stopTcp() {
        if (lastTcpRelayId != Integer.MIN_VALUE) {
            // Only the most recent relay is stopped, and its id is not reset afterwards.
            tcprelay.Stop(lastTcpRelayId);
        }
    }

    public void clear() {
        // Drops only the singleton; the static relay, URL and task stay until the next instance is
        // built.
        tfVideoPlayResponseListener = null;
    }
}
