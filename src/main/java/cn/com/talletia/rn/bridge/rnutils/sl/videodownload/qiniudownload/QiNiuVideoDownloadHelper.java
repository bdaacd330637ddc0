/*
 * Keeps the shared download bookkeeping: one instance holds the manager's entry map and DB helper,
 * applies progress callbacks to both, and pushes the sorted list and toasts to JS as JSON.
 * setParam must run before any method that touches the map, DB or pool. The manager's constructor
 * calls it, so the last manager built owns this shared state. File deletion runs on the download
 * pool and ends with a media scan so the album drops the file. lastReports holds the last state
 * and progress per video, so repeated callbacks do not rewrite the DB or resend the list.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.database.QiNiuVideoDownloadDBHelper;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;
import org.videolan.libijk.VideoDownloadBean;

public class QiNiuVideoDownloadHelper {
    private static final String TAG = "QiNiuVideoDownloadHelper";
    private QiNiuVideoDownloadDBHelper dbHelper;
    private BaseThreadPool myDownloadPool;
    /**
     * The manager's live entry map keyed by video id, shared by reference, so removals made here
     * are seen by the manager too.
     */
    private ConcurrentMap<String, VideoDownloadBean> downloadMap;
    /**
     * The last list JSON sent to JS, kept for getAllDownloadJsonString.
     */
    private String allDownloadJsonString;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile QiNiuVideoDownloadHelper qiNiuVideoDownloadHelper;
    /**
     * The last state and progress stored, as "state/progress", per videoId.
     */
    private final Map<String, String> lastReports = new ConcurrentHashMap<>();

    /**
     * Orders entries by download time, oldest first, for the list sent to JS.
     */
    @SuppressLint({"NewApi", "LocalSuppress"})
    private final Comparator<VideoDownloadBean> comparator = Comparator.comparingLong(VideoDownloadBean::getDownloadTime);

    private QiNiuVideoDownloadHelper(){}

    public static QiNiuVideoDownloadHelper getInstance() {
        if(qiNiuVideoDownloadHelper == null){
            synchronized (QiNiuVideoDownloadHelper.class) {
                if(qiNiuVideoDownloadHelper == null){
                    qiNiuVideoDownloadHelper = new QiNiuVideoDownloadHelper();
                }
            }
        }
        return qiNiuVideoDownloadHelper;
    }
    /**
     * Must be called before the other methods; the pool is fetched from ThreadPoolUtil on every
     * call.
     */
    public void setParam(ConcurrentMap<String, VideoDownloadBean> downloadMap, QiNiuVideoDownloadDBHelper dbHelper) {
        this.downloadMap = downloadMap;
        this.dbHelper = dbHelper;
        this.myDownloadPool = ThreadPoolUtil.getMyDownloadThreadPool();
    }

    /**
     * Does nothing for a null or empty path or a missing file; after a delete, the scan lets the
     * album drop the file.
     */
    public void deleteSingleVideo(Context context, String filePath) {
        if(TextUtils.isEmpty(filePath)) return;
        File file = new File(filePath);
        if(file.exists()){
            file.delete();
            refreshAlbum(context, filePath);
        }
    }

    /**
     * Deletes the files of one entry, a list, or both, off the caller's thread; either argument
     * may be null. If execute throws, the same runnable is handed to remove on the pool.
     */
    public void deleteVideoTask(Context context, VideoDownloadBean videoDownload, ArrayList<VideoDownloadBean> videoList) {
        Runnable runnable = () -> {
            if(videoDownload != null){
                String videoPath = videoDownload.getDownloadFilePath();
                deleteSingleVideo(context, videoPath);
            }
            if(videoList != null){
                for(VideoDownloadBean videoDownloadBean : videoList){
                    String videoPath = videoDownloadBean.getDownloadFilePath();
                    deleteSingleVideo(context, videoPath);
                }
            }
        };
        try {
            myDownloadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            myDownloadPool.remove(runnable);
        }
    }

    /**
     * Asks the media scanner to rescan one path so the album reflects a new, renamed or deleted
     * file; the scan callback only logs.
     */
    public synchronized void refreshAlbum(Context context, String videoPath){
        MediaScannerConnection.scanFile(context, new String[]{ videoPath }, null, (String path, Uri uri) -> Log.d(TAG, "refreshAlbum: album has been refreshed"));
    }

    /**
     * Removes the second-to-last dot of the path, e.g. "/d/clip.tmp.mp4" becomes "/d/cliptmp.mp4";
     * with fewer than two dots the path is left alone. Only a successful rename triggers the scan.
     */
    public void renameVideo(Context context, String srcPath){
        int index = srcPath.lastIndexOf(".", srcPath.lastIndexOf(".") - 1);
        if (index != -1){
            String destPath = srcPath.substring(0, index) + srcPath.substring(index + 1);
            File srcFile = new File(srcPath);
            File destFile = new File(destPath);
            if (srcFile.renameTo(destFile)) {
                Log.d(TAG, "rename video successful");
                refreshAlbum(context, destPath);
            }
        }
    }

    /**
     * Copies the entries, sorts them by download time and writes each under its index as a string
     * key, e.g. entries with download times 200 and 100 give {"0": the 100 one, "1": the 200 one}.
     */
    public void sendDownloadStateJsonToRN(ConcurrentMap<String, VideoDownloadBean> downloadMap) {
        // 对 downloadMap 按照下载时间排序
        List<Map.Entry<String, VideoDownloadBean>> entryList = new ArrayList<>(downloadMap.entrySet());
        Collections.sort(entryList, (obj1, obj2) -> comparator.compare(obj1.getValue(), obj2.getValue()));

        JSONObject jsonObject = new JSONObject();
        int i = 0;
        for (Map.Entry<String, VideoDownloadBean> item : entryList) {
            VideoDownloadBean value = item.getValue();
            JSONObject json = new JSONObject();
            try {
                json.put("ts", value.getStartTime());
                json.put("videoSize", value.getVideoSize());
                json.put("videoType", value.getVideoType());
                json.put("state", value.getDownloadState());
                json.put("progress", value.getDownloadProgress());
                json.put("localPicPath", value.getLocalPicPath());
                // An entry whose fields fail to serialize is skipped but still uses up its index,
                // so keys can skip a number.
                jsonObject.put(i + "", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
        String jsonString = jsonObject.toString();
        // Cached before sending so getAllDownloadJsonString returns the list JS last received.
        setAllDownloadJsonString(jsonString);
        Log.d(TAG, "sendDownloadStateJsonToRN: json = " + jsonString);
        IOTCameraIJKModule.sendEventToJs(VideoDownloadConstant.EVENT_GET_DOWNLOAD_STATUS, jsonString);
    }

    /**
     * Identifies the video to JS by its start time and type; toastType is one of the TOAST_ codes.
     */
    public void sendDownloadToastJsonToRN(VideoDownloadBean videoDownload, int toastType) {
        JSONObject json = new JSONObject();
        try {
            json.put("videoStartTime", videoDownload.getStartTime());
            json.put("videoType", videoDownload.getVideoType());
            json.put("toastType", toastType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String jsonString = json.toString();
        Log.d(TAG, "sendDownloadToastJsonToRN: json = " + jsonString);
        IOTCameraIJKModule.sendEventToJs(VideoDownloadConstant.EVENT_GET_DOWNLOAD_TOAST, jsonString);
    }

    /**
     * Synchronized so progress callbacks cannot interleave their map, DB and lastReports updates.
     * The controller's reports carry only its download id, which finds the entry then. Updates for
     * a video that is not in the map are ignored.
     */
    public synchronized void updateDownloadState(VideoDownloadBean beanObj, Context context) {
        // A callback bean without a video id is matched by download id; if several entries match,
        // the last one iterated wins.
        String videoId = beanObj.getVideoId();
        if (videoId == null) {
            for (VideoDownloadBean item : downloadMap.values()) {
                if (item.getCloudVideoDownloadId() == beanObj.getCloudVideoDownloadId()) {
                    videoId = item.getVideoId();
                }
            }
            if (videoId == null) {
                return;
            }
        }
        int downloadState = beanObj.getDownloadState();
        int downloadProgress = beanObj.getDownloadProgress();
        long videoSize = beanObj.getVideoSize();
        Log.d(TAG, "updateDownloadState: videoId = " + videoId + ", downloadState = " + downloadState + ", downloadProgress = " + downloadProgress + ", videoSize = " + videoSize);

        VideoDownloadBean bean = downloadMap.get(videoId);
        if(bean == null){
            return;
        }

        // Only writes the DB and notifies JS when this video's state or progress differs from the
        // last stored one or from the entry's, or when the thumbnail path is still unset. This
        // limits DB writes and events on repeated callbacks.
        String report = downloadState + "/" + downloadProgress;
        // E.g. two callbacks both with state 2 and progress 40: the first stores "2/40", the
        // second equals it and the entry's state, so it is skipped. If stopDownload has since set
        // the entry to PAUSE, the state check lets it through again.
        if(!report.equals(lastReports.get(videoId)) || bean.getDownloadState() != downloadState || bean.getLocalPicPath() == null) {
            bean.setDownloadState(downloadState);
            bean.setDownloadProgress(downloadProgress);
            bean.setVideoSize(videoSize);
            dbHelper.update(bean);
            sendDownloadStateJsonToRN(downloadMap);
            // Stored only after the DB write and the send, so a skipped report never counts as
            // delivered.
            lastReports.put(videoId, report);
        }
        // On success, the entry leaves both the map and the DB before the file rename. The list is
        // then resent without it, and its last report is dropped.
        if(QiNiuVideoDownloadConstant.DOWNLOAD_SUCCEED == downloadState) {
            // The bean reference is kept, so the DB delete, rename and cover cleanup below still
            // have its paths.
            downloadMap.remove(videoId);
            dbHelper.delete(bean);
            renameVideo(context, bean.getDownloadFilePath());
            // The downloaded cover file is removed once the video is done; getPicFilePath must not
            // return null here, since new File(null) throws.
            File picFile = new File(bean.getPicFilePath());
            if(picFile.exists()){
                picFile.delete();
            }
            sendDownloadStateJsonToRN(downloadMap);
            lastReports.remove(videoId);
        }
    }

    /**
     * A video put back to waiting has reported nothing since, so its next report is stored and
     * sent even when it repeats the one before.
     */
    public void forgetLastReport(String videoId) {
        lastReports.remove(videoId);
    }

    private void setAllDownloadJsonString(String allDownloadJsonString) {
        this.allDownloadJsonString = allDownloadJsonString;
    }

    /**
     * Null until the first list has been sent.
     */
    public String getAllDownloadJsonString() {
        return allDownloadJsonString;
    }

    /**
     * Reads the DB rows, not the in-memory map.
     */
    public ArrayList<VideoDownloadBean> getDownloadList() {
        return dbHelper.query();
    }
}
