/*
 * Downloads one TF card video through a local TCP relay while holding a lock shared with other
 * download tasks. run sends an asynchronous stream-token request and then blocks in waitingUrl;
 * onSuccess, on the HTTP callback thread, parses the token, stops the previous relay, starts a new
 * one to the device's ip and port, and stores the video path in url. When the relay reports ready
 * and url is set, the full local URL is built and the download controller starts writing to the
 * bean's file, with a TFVideoDownloadStateWatcher reporting progress. A request error or a poll
 * timeout marks the bean DOWNLOAD_FAILED and pushes its state.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.tfvideo;

import android.content.Context;

import cn.com.talletia.rn.bridge.OkHttpClientUtils;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;

import com.lib.Tcprelay;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.SmartHomeCloudRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ServerAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libijk.VideoDownloadBean;
import org.videolan.libijk.VideoDownloadControler;

/**
 * <pre>
 *     desc   : tf视频下载
 * </pre>
 */
public class TFVideoDownloadTask implements Runnable, ResponseListener {

    private static final String TAG = "TFVideoDownloadTask";
    private final VideoDownloadBean bean;
    private final Context context;
    private final VideoDownloadControler tfVideoDownloadController;
    private final ReentrantLock lock;
    /**
     * Process-wide holder, so every TF task shares one relay object and one last relay id.
     */
    private final TcpController tcpController;
    private final Tcprelay tcprelay;

    public TFVideoDownloadTask(VideoDownloadBean bean,
                               Context context,
                               VideoDownloadControler tfVideoDownloadController,
                               ReentrantLock lock) {
        this.bean = bean;
        this.context = context;
        this.tfVideoDownloadController = tfVideoDownloadController;
        this.lock = lock;
        tcpController = TcpController.getInstance();
        tcprelay = tcpController.getTcprelay();
    }

    /**
     * Parses the second underscore-separated part of the id; "abc_123_x" gives 123. An id without
     * an underscore or with a non-numeric second part throws, which run catches.
     */
    private long getNumOfVideoId(String videoId) {
        String[] split = videoId.split("_");
        return Long.parseLong(split[1]);
    }

    /**
     * A Random seeded with the same value always yields the same first nextInt, so a given video
     * id always maps to the same download id.
     */
    private int getRandomId(long seed) {
        Random random = new Random(seed);
        return random.nextInt();
    }

    /**
     * Volatile because onSuccess writes it on the HTTP callback thread while waitingUrl reads it
     * on the task thread. It holds the relative path from the token until waitingUrl replaces it
     * with the full local URL.
     */
    private volatile String url;

    /**
     * Blocks the calling thread. Status 2 means the relay is ready, and info[1] is then its local
     * port; the relay of an earlier task counts only once this task's token has come (url set). With
     * one check and six retries at 500 ms, it gives up after about 3 s. Any exception,
     * interrupts included, is swallowed, and neither listener is called.
     */
    private void waitingUrl(UrlWaitingListener urlWaitingListener) {
        try {
            int[] info = new int[2];
            AtomicInteger times = new AtomicInteger();
            Log.d(TAG, "before tcprelay");
            tcprelay.GetStatus(info);
            Log.d(TAG, "after tcprelay");
            // poll the relay status every 0.5s, at most 6 times
            while (info[0] != 2 || url == null) {
                if (times.get() == 6) {
                    Log.d(TAG, "thread sleep for 3s, return the while of tcpRelayTask");
                    urlWaitingListener.onUrlWaitingFail();
                    return;
                }
                Log.d(TAG, "waiting for 0.5s");
                Thread.sleep(500);
                tcprelay.GetStatus(info);
                Log.d(TAG, "httpRelayTask: info[0] = " + info[0]);
                times.getAndIncrement();
            }

            int port = info[1];
            url = "https://127.0.0.1:" + port + "/web/tf/" + url;

            Log.d(TAG, "url = " + url);
            urlWaitingListener.onUrlWaitingSuccess(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a normal return from waitingUrl, exactly one of these two methods is called.
     */
    public interface UrlWaitingListener {
        void onUrlWaitingSuccess(String url);

        void onUrlWaitingFail();
    }

    @Override
    public void onError(String path, int errno, String errmsg) {
        Log.d(TAG, "onError");
        // Marks the bean failed for any failed request sent with this listener.
        bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_FAILED);
        QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
    }

    @Override
    public void onSuccess(String path, Object responseObj) {
        // Responses for other paths are ignored.
        if ("/api/v3/get-stream-token".equals(path)) {
            JSONObject obj = (JSONObject) responseObj;
            Log.d(TAG, "onSuccess: obj = " + obj);
            VideoToken videoToken;
            try {
                // The token may come wrapped in a "result" object or as the top-level object.
                if (obj.has("result")) {
                    obj = obj.getJSONObject("result");
                }
                videoToken = VideoHelper.getVideoToken(obj);
            } catch (JSONException e) {
                // Thrown on the callback thread before url is set, so waitingUrl times out and
                // reports failure.
                throw new RuntimeException(e);
            }

            Map<String, String> map = VideoHelper.parseTFVideoUrl(videoToken, bean.getVideoPath());

            String ip = map.get("ip");
            String port = map.get("port");

            // Integer.MIN_VALUE means no relay has been started yet. Only one relay is kept: the
            // previous one is stopped before the new one starts, and the new id is stored for the
            // next task.
            int lastTcpRelayId = tcpController.getLastTcpRelayId();

            try {
                if (lastTcpRelayId != Integer.MIN_VALUE) {
                    tcprelay.Stop(lastTcpRelayId);
                }
                lastTcpRelayId = tcprelay.Start(ip, port, false, "");
                tcpController.setLastTcpRelayId(lastTcpRelayId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set once this task's relay runs, so waitingUrl takes its port and not an earlier one.
            url = map.get("playVideoPath");
        }
    }

    @Override
    public void run() {
        // Taken before the try, so the unlock in finally always has a lock to release. Holding it
        // through waitingUrl means one task's relay restart and poll finish before another task
        // using the same lock starts its own.
        lock.lock();
        try {
            Map<String, String> apiParamsMap = new HashMap<>();
            apiParamsMap.put("oid", bean.getOid());
            apiParamsMap.put("reqtype", "9");
            apiParamsMap.put("quality", "0");
            // The encryption mode sent with the request comes from TFQueryRsyncHelper, not from
            // the bean.
            apiParamsMap.put("encryptmode", String.valueOf(TFQueryRsyncHelper.getInstance().getEncryptMode()));
            // Returns at once; the answer arrives in onSuccess or onError on another thread while
            // this thread polls below.
            OkHttpClientUtils.sendGetRequestAsync(
                    SmartHomeCloudRequest.getUrl(ServerAPI.getHOSTNAME() + "/api/v3/get-stream-token", apiParamsMap),
                    "/api/v3/get-stream-token",
                    this
            );

            waitingUrl(new UrlWaitingListener() {

                @Override
                public void onUrlWaitingFail() {
                    Log.d(TAG, "onUrlWaitingFail");
                    bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_FAILED);
                    QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
                }

                @Override
                public void onUrlWaitingSuccess(String url) {
                    Log.d(TAG, "onUrlWaitingSuccess");
                    // Only a bean still in DOWNLOAD_RAW starts a download; a bean in any other
                    // state just has that state pushed again.
                    if (bean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_RAW) {
                        bean.setDownloadUrl(url);

                        // With video id "cam_42", the seed is 42 and the id is the first nextInt
                        // of a Random seeded with 42.
                        int tfVideoDownloadId = getRandomId(getNumOfVideoId(bean.getVideoId()));
                        bean.setCloudVideoDownloadId(tfVideoDownloadId);
                        String downloadFilePath = bean.getDownloadFilePath();
                        double duration = bean.getDuration();
                        int fps = bean.getFps();
                        int encryptMode = bean.getEncryptMode();

                        Log.d(TAG, "========================= TFVideoDownloadTask ========================");
                        Log.d(TAG, "tfVideoDownloadId = " + tfVideoDownloadId);
                        Log.d(TAG, "downloadUrl = " + url);
                        Log.d(TAG, "downloadFilePath = " + downloadFilePath);
                        Log.d(TAG, "duration = " + duration);
                        Log.d(TAG, "fps = " + fps);
                        Log.d(TAG, "encryptMethod = " + encryptMode);
                        Log.d(TAG, "hexSessionKey = ");
                        Log.d(TAG, "======================================================================");
                        File file = new File(downloadFilePath);
                        // An existing file is kept as it is; only a missing one is created empty,
                        // along with its parent folders.
                        if (!file.exists()) {
                            File parentFile = file.getParentFile();
                            if (parentFile != null) {
                                parentFile.mkdirs();
                            }
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        // Progress goes to the watcher, which sets the file size on the bean and
                        // pushes its state.
                        tfVideoDownloadController.start(tfVideoDownloadId, url, downloadFilePath, duration, fps,
                                new TFVideoDownloadStateWatcher(context, file), encryptMode, "");
                    } else {
                        QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
                    }
                }
            });
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
}
