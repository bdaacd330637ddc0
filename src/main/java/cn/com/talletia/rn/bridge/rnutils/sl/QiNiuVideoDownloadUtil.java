/*
 * A singleton that turns React Native download requests into VideoDownloadBean records and hands
 * them to a QiNiuVideoDownloadManager. Each request is a JSON object whose values each describe
 * one video. start, stop, delete, restart, deleteVideos and initVideoDownloadList run their work
 * on the shared download thread pool, and they report back through the RN Callback or through
 * toasts sent by QiNiuVideoDownloadHelper. downloadOperation parses every video and dispatches by
 * operation; starts are queued one by one with prepareDownload and then begin together with a
 * single startDownload call. Videos are matched by an id built from device id, type and start
 * time, so the same clip gets the same id in every request.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadManager;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libijk.VideoDownloadBean;

public class QiNiuVideoDownloadUtil {
    private static final String TAG = "QiNiuVideoDownloadUtil";
    private static volatile QiNiuVideoDownloadUtil qiNiuVideoDownloadUtil;
    // 下载：开始=0,暂停=1,删除=2,重新开始=3
    private static final int OP_START = 0, OP_STOP = 1, OP_DELETE = 2, OP_RESTART = 3;

    /**
     * Created once, with the context given to the first getInstance call; every operation goes
     * through it.
     */
    private final QiNiuVideoDownloadManager manager;
    /** The download time given last; each video gets a later one, so no two share file names. */
    private long lastDownloadTime;

    /**
     * Private, so the only instance is the one built in getInstance.
     */
    private QiNiuVideoDownloadUtil(Context context) {
        manager = new QiNiuVideoDownloadManager(context);
    }

    /**
     * op decides how much is built for each video: a start needs the full bean with paths and
     * keys, while the other operations only need the id and oid to find the existing entry.
     */
    private void downloadOperation(Context context, String json, int op, Callback callback) {
        Log.d(TAG, "params = " + json);
        Log.d(TAG, "operation = " + op);
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String next = keys.next();
                // Only the values of the JSON object are used; its key names are ignored.
                JSONObject video = jsonObject.getJSONObject(next);
                VideoDownloadBean bean = op == OP_START ? getDownloadBean(context, video) : getStopOrDeleteBean(video);

                switch (op) {
                    case OP_START:
                        // A video already in the list is not queued again; the user gets the
                        // "exists" toast instead.
                        if (manager.isVideoExistInDownloadList(bean)) {
                            QiNiuVideoDownloadHelper.getInstance().sendDownloadToastJsonToRN(bean, VideoDownloadConstant.TOAST_VIDEO_EXIST);
                        } else {
                            manager.prepareDownload(bean);
                        }
                        break;

                    case OP_STOP:
                        if (manager.isVideoExistInDownloadList(bean)) {
                            manager.stopDownload(bean.getVideoId(), callback);
                        } else {
                            QiNiuVideoDownloadHelper.getInstance().sendDownloadToastJsonToRN(bean, VideoDownloadConstant.TOAST_CAN_NOT_STOP);
                        }
                        break;

                    case OP_DELETE:
                        if (manager.isVideoExistInDownloadList(bean)) {
                            manager.deleteVideo(bean.getVideoId(), callback);
                        } else {
                            QiNiuVideoDownloadHelper.getInstance().sendDownloadToastJsonToRN(bean, VideoDownloadConstant.TOAST_CAN_NOT_DELETE);
                        }
                        break;

                    case OP_RESTART:
                        if (manager.isVideoExistInDownloadList(bean)) {
                            manager.restartDownload(bean.getVideoId(), callback);
                        } else if (callback != null) {
                            callback.invoke(0);
                        }
                        break;

                    default:
                }
            }

            // startDownload runs once after the loop, even when every video was already in the
            // list and nothing new was prepared.
            if (op == OP_START) {
                manager.startDownload();
            }
        } catch (JSONException jsonException) {
            // Malformed JSON aborts the remaining videos. It is logged; the pool thread goes on.
            Log.e(TAG, "downloadOperation: malformed json", jsonException);
        }
    }

    /**
     * synchronized on the singleton, so concurrent pool threads cannot both read the same
     * lastDownloadTime and end up with the same file names.
     */
    private synchronized VideoDownloadBean getDownloadBean(Context context, JSONObject json) {
        Log.d(TAG, "getBean: json = " + json.toString());

        VideoDownloadBean bean = null;
        VideoToken videoParam = null;
        try {
            videoParam = VideoHelper.getVideoToken(json);
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }

        String oid = videoParam.getDevId();
        String albumDic = FileUtil.getAlbumPath(oid);
        // The album folder must exist before the download path inside it is handed to the manager.
        File file = new File(albumDic);
        if (!file.exists()) {
            file.mkdirs();
        }

        // 下载 mp4 文件的路径
        albumDic = FileUtil.getAlbumPath(oid) + File.separator;
        String downloadFilePath;

        // 下载图片的路径
        String cacheDir = FileUtil.getCachePath(context) + File.separator;
        String downloadUrl = videoParam.getVideoUrl();
        // If two videos are prepared in the same millisecond 1700000000000, the first gets that
        // value and the second gets 1700000000001.
        long currentTime = Math.max(System.currentTimeMillis(), lastDownloadTime + 1);
        lastDownloadTime = currentTime;
        String picFilePath;

        // encryptMode stays -1 and sessionKey stays "" for video types other than the three
        // handled below.
        int encryptMode = -1, picEncryptMode;
        String sessionKey = "", picSessionKey;

        int videoType = videoParam.getVideoType();
        // Cloud and alarm videos take their mode and key from different token fields, while
        // TF-card videos are always given mode 0 and an empty key.
        if (videoType == VideoDownloadConstant.TYPE_VIDEO_CLOUD) {
            // 获取 encryptMode 和 sessionKey
            encryptMode = videoParam.getVideoEncryptMethod();
            sessionKey = videoParam.getVideoSessionKey();

        } else if (videoType == VideoDownloadConstant.TYPE_VIDEO_TF) {
            encryptMode = 0;
            sessionKey = "";

        } else if (videoType == VideoDownloadConstant.TYPE_VIDEO_ALARM) {
            // 获取 encryptMode 和 sessionKey
            encryptMode = videoParam.getEncryptMethod();
            sessionKey = videoParam.getVideoKey();

        }
        // The video and the cover picture share currentTime, e.g. album/.1700000000000.mp4 and
        // cache/1700000000000.jpg, unique per video. The leading dot marks the video as a hidden file.
        downloadFilePath = albumDic + "." + currentTime + ".mp4";
        picFilePath = cacheDir + currentTime + ".jpg";

        // The id is oid, an underscore, then the type digits followed by the 14-digit
        // yyyyMMddHHmmss form of the start time.
        String videoId = oid + "_" + getVideoId(videoParam.getVideoStartTime(), videoType);

        picEncryptMode = videoParam.getPicEncryptMethod();
        picSessionKey = videoParam.getPicSessionKey();

        bean = new VideoDownloadBean();
        bean.setVideoId(videoId);

        bean.setVideoType(videoParam.getVideoType());
        bean.setVideoPath(videoParam.getVideoPath());
        bean.setDownloadUrl(downloadUrl);
        bean.setDuration(videoParam.getDuration());
        bean.setStartTime(String.valueOf(videoParam.getVideoStartTime()));
        bean.setPicUrl(videoParam.getPicUrl());
        bean.setOid(oid);
        bean.setStream(videoParam.getStream());
        bean.setDownloadTime(currentTime);
        bean.setDownloadFilePath(downloadFilePath);
        bean.setPicFilePath(picFilePath);
        bean.setFps(videoParam.getFps());
        bean.setEthMac(videoParam.getEthMac());
        bean.setEncryptMode(encryptMode);
        bean.setPicEncryptMode(picEncryptMode);
        bean.setSessionKey(sessionKey);
        bean.setPicSessionKey(picSessionKey);

        Log.d(TAG, "====================== getDownloadBean: videoParams ======================");
        Log.d(TAG, "videoId = " + bean.getVideoId());
        Log.d(TAG, "videoType = " + bean.getVideoType());
        Log.d(TAG, "videoPath = " + bean.getVideoPath());
        Log.d(TAG, "downloadUrl = " + bean.getDownloadUrl());
        Log.d(TAG, "duration = " + bean.getDuration());
        Log.d(TAG, "startTime = " + bean.getStartTime());
        Log.d(TAG, "picUrl = " + bean.getPicUrl());
        Log.d(TAG, "oid = " + bean.getOid());
        Log.d(TAG, "stream = " + bean.getStream());
        Log.d(TAG, "downloadTime = " + bean.getDownloadTime());
        Log.d(TAG, "downloadFilePath = " + bean.getDownloadFilePath());
        Log.d(TAG, "picFilePath = " + bean.getPicFilePath());
        Log.d(TAG, "username = " + bean.getUserName());
        Log.d(TAG, "fps = " + bean.getFps());
        Log.d(TAG, "ethMac = " + bean.getEthMac());
        Log.d(TAG, "encryptMode = " + bean.getEncryptMode());
        Log.d(TAG, "picEncryptMode = " + bean.getPicEncryptMode());
        // 密钥不写入日志，只记录是否存在
        Log.d(TAG, "sessionKey = " + (bean.getSessionKey() == null ? "null" : "***"));
        Log.d(TAG, "picSessionKey = " + (bean.getPicSessionKey() == null ? "null" : "***"));
        Log.d(TAG, "==========================================================================");

        return bean;
    }

    /**
     * Double-checked locking on the volatile field builds one instance; the context passed in any
     * later call is ignored.
     */
    public static QiNiuVideoDownloadUtil getInstance(Context context) {
        if (qiNiuVideoDownloadUtil == null) {
            synchronized (QiNiuVideoDownloadUtil.class) {
                if (qiNiuVideoDownloadUtil == null) {
                    qiNiuVideoDownloadUtil = new QiNiuVideoDownloadUtil(context);
                }
            }
        }
        return qiNiuVideoDownloadUtil;
    }

    private synchronized VideoDownloadBean getStopOrDeleteBean(JSONObject json) {
        Log.d(TAG, "getBean: json = " + json.toString());

        VideoDownloadBean bean = null;
        VideoToken videoParam = null;

        try {
            videoParam = VideoHelper.getVideoToken(json);
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }

        String oid = videoParam.getDevId();
        // Uses the same id formula as getDownloadBean, so stop and delete find the entry that the
        // start request created.
        String videoId = oid + "_" + getVideoId(videoParam.getVideoStartTime(), videoParam.getVideoType());

        bean = new VideoDownloadBean();
        bean.setVideoId(videoId);
        bean.setOid(oid);

        Log.d(TAG, "==================== getStopOrDeleteBean: videoParams ====================");
        Log.d(TAG, "videoId = " + bean.getVideoId());
        Log.d(TAG, "oid = " + bean.getOid());
        Log.d(TAG, "==========================================================================");

        return bean;
    }

    /**
     * 给定一个 时间戳 和 视频类型，返回 视频ID
     * @param startTime 开始时间戳
     * @param type 视频类型
     * @return 视频类型与格式化时间拼接成的数字
     */
    private long getVideoId(long startTime, int type) {
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat out of shared state;
        // it formats in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDateTime = simpleDateFormat.format(new Date(startTime));
        Log.d(TAG, "formattedDateTime  = " + formattedDateTime);
        String videoId = String.valueOf(type) + formattedDateTime;

        // The type digits plus 14 date digits must fit in a long, which holds for types of up to
        // four digits.
        return Long.parseLong(videoId);
    }

    /**
     * Each public request method follows this pattern: submit to the download pool and return at
     * once, and if submission throws, log it and remove the runnable from the pool.
     */
    public void delete(Context context, String params, Callback callback) {
        BaseThreadPool threadPool = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            downloadOperation(context, params, OP_DELETE, callback);
        };
        try {
            threadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    /**
     * The params string is passed to the manager unparsed.
     */
    public void initVideoDownloadList(String params) {
        BaseThreadPool threadPool = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            manager.downloadListInit(params);
        };
        try {
            threadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    public void start(Context context, String params) {
        BaseThreadPool threadPool = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            downloadOperation(context, params, OP_START, null);
        };
        try {
            threadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    /**
     * Starts a paused, failed or stopped download of the list again; the callback gets 1 when it
     * started, 0 otherwise.
     */
    public void restart(Context context, String params, Callback callback) {
        BaseThreadPool threadPool = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            downloadOperation(context, params, OP_RESTART, callback);
        };
        try {
            threadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    /**
     * Deletes the listed ones of the videos in one go; the callback gets 1 when any was deleted, 0
     * when none of them is in the list.
     */
    public void deleteVideos(Context context, String params, Callback callback) {
        BaseThreadPool threadPool = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            // Only stored list entries are collected, because they carry the file paths; ids not
            // in the list are skipped.
            ArrayList<VideoDownloadBean> videoList = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String videoId = getStopOrDeleteBean(jsonObject.getJSONObject(keys.next())).getVideoId();
                    // The stored rows carry the file paths that are deleted with them.
                    for (VideoDownloadBean item : QiNiuVideoDownloadHelper.getInstance().getDownloadList()) {
                        if (videoId.equals(item.getVideoId())) {
                            videoList.add(item);
                            break;
                        }
                    }
                }
            } catch (JSONException jsonException) {
                Log.e(TAG, "deleteVideos: malformed json", jsonException);
            }
            // Called even with an empty list; the callback value only reflects whether anything
            // was matched.
            manager.deleteVideos(context, videoList);
            if (callback != null) {
                callback.invoke(videoList.isEmpty() ? 0 : 1);
            }
        };
        try {
            threadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

    /**
     * Downloads of the list not finished yet (paused and failed ones included).
     */
    public int getDownloadingNum() {
        // Runs on the caller's thread, unlike the pool-based operations.
        return manager.getDownloadingNum();
    }

    /**
     * Stop goes through downloadOperation; an unknown video gives the "cannot stop" toast, not a
     * callback.
     */
    public void stop(Context context, String params, Callback callback) {
        BaseThreadPool threadPool = ThreadPoolUtil.getMyDownloadThreadPool();
        Runnable runnable = () -> {
            downloadOperation(context, params, OP_STOP, callback);
        };
        try {
            threadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            threadPool.remove(runnable);
        }
    }

}
