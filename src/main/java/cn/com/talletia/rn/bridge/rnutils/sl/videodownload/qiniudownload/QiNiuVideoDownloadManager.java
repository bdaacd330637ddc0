/*
 * Drives video downloads for the JS bridge: each entry lives in an in-memory map keyed by video id
 * and in the DB, and most changes end by pushing the list to JS through the shared helper. The
 * constructor hands the map and DB helper to that helper, which then applies progress callbacks.
 * downloadListInit loads stored entries once, and prepareDownload registers an entry and starts
 * its cover and video downloaders. stopDownload, restartDownload and the delete methods move
 * entries between states and answer JS through a 1 or 0 callback. Cloud and TF videos go through
 * one controller, alarm videos through per-video DownloadTasks.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.database.QiNiuVideoDownloadDBHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.downloader.pic.QiNiuPicDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.downloader.video.QiNiuVideoDownloader;

import com.facebook.react.bridge.Callback;
import com.lzy.okserver.download.DownloadTask;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libijk.VideoDownloadBean;
import org.videolan.libijk.VideoDownloadControler;

public class QiNiuVideoDownloadManager {
    private static final String TAG = "QiNiuVideoDownloadManager";
    private final Context context;
    /**
     * Also held by the helper, so entries it removes on success vanish here too.
     */
    private final ConcurrentMap<String, VideoDownloadBean> downloadMap;
    /**
     * Filled only for new entries in prepareDownload and emptied by startDownload.
     */
    private final Queue<VideoDownloadBean> downloadQueue;
    private final QiNiuVideoDownloadDBHelper dbHelper;
    private final VideoDownloadControler videoDownloadController;
    /**
     * Passed to each video downloader; stopDownload looks up alarm tasks in it by video id.
     */
    private final ConcurrentMap<String, DownloadTask> alarmVideoDownloadTaskMap;
    /**
     * Makes downloadListInit run only once per manager.
     */
    private boolean init;
    private boolean isStartDownloading;
    /**
     * Fair lock, passed to every video downloader.
     */
    private final ReentrantLock lock;

    public QiNiuVideoDownloadManager(Context context) {
        this.context = context;
        downloadMap = new ConcurrentHashMap<>();
        downloadQueue = new ConcurrentLinkedDeque<>();
        dbHelper = new QiNiuVideoDownloadDBHelper(context);
        videoDownloadController = new VideoDownloadControler();
        alarmVideoDownloadTaskMap = new ConcurrentHashMap<>();
        lock = new ReentrantLock(true);
        // setParam replaces the helper's map and DB helper, so the helper serves the manager built
        // last.
        QiNiuVideoDownloadHelper.getInstance().setParam(downloadMap, dbHelper);
    }

    /**
     * The callback gets 0 for an unknown id and 1 once the entry is removed. The state is set to
     * DELETE before stopDownload, so a running transfer is stopped without the pause event, toast
     * or callback stopDownload would otherwise send.
     */
    public void deleteVideo(String videoId, Callback callback) {
        Log.d(TAG, "deleteVideo");
        VideoDownloadBean bean = downloadMap.get(videoId);
        if(bean == null) {
            Log.e(TAG, "bean is null, so return");
            if (callback != null) {
                callback.invoke(0);
            }
            return;
        }
        bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_DELETE);
        stopDownload(videoId, null);
        downloadMap.remove(videoId);
        dbHelper.delete(bean);
        // File deletion runs on the helper's pool, so it may finish after the list below is sent.
        QiNiuVideoDownloadHelper.getInstance().deleteVideoTask(context, bean, null);
        QiNiuVideoDownloadHelper.getInstance().sendDownloadStateJsonToRN(downloadMap);
        if (callback != null) {
            callback.invoke(1);
        }
    }

    /**
     * Stops and unmaps each entry, then deletes all their DB rows in one call and their files
     * off-thread; a null or empty list does nothing.
     */
    public void deleteVideos(Context context, ArrayList<VideoDownloadBean> videoList) {
        if (videoList != null && !videoList.isEmpty()) {
            for (VideoDownloadBean item : videoList) {
                stopDownload(item.getVideoId(), null);
                downloadMap.remove(item.getVideoId());
            }
            dbHelper.deleteList(videoList);
            QiNiuVideoDownloadHelper.getInstance().deleteVideoTask(context, null, videoList);
            QiNiuVideoDownloadHelper.getInstance().sendDownloadStateJsonToRN(downloadMap);
        }
    }

    /**
     * Later calls return at once. Entries that had not succeeded lose their progress, size and
     * partial file, and those caught mid-transfer are stored back as PAUSE so JS can restart them.
     * E.g. a row at DOWNLOADING 60% comes back as PAUSE with progress 0, while a FAILED row stays
     * FAILED with progress 0 in memory only. Every row, succeeded ones too, goes into the map.
     */
    public void downloadListInit(String didKey) {
        Log.d(TAG, "init video download list: init = " + init);
        if (init) {
            return;
        }
        init = true;
        downloadMap.clear();
        downloadQueue.clear();
        List<VideoDownloadBean> list = dbHelper.query();
        for (VideoDownloadBean videoDownloadBean : list) {
            if (videoDownloadBean.getDownloadState() != QiNiuVideoDownloadConstant.DOWNLOAD_SUCCEED) {
                videoDownloadBean.setDownloadProgress(0);
                videoDownloadBean.setVideoSize(0L);
                QiNiuVideoDownloadHelper.getInstance().deleteSingleVideo(context, videoDownloadBean.getDownloadFilePath());
                if (videoDownloadBean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_RAW || videoDownloadBean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_INIT ||
                        videoDownloadBean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_DOWNLOADING || videoDownloadBean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_CODING) {
                    videoDownloadBean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_PAUSE);
                    dbHelper.update(videoDownloadBean);
                }
            }
            downloadMap.put(videoDownloadBean.getVideoId(), videoDownloadBean);
        }
        QiNiuVideoDownloadHelper.getInstance().sendDownloadStateJsonToRN(downloadMap);
    }

    /**
     * Counts DB rows rather than map entries, skipping SUCCEED and DELETE; e.g. rows in PAUSE,
     * FAILED and SUCCEED give 2.
     */
    public int getDownloadingNum() {
        ArrayList<VideoDownloadBean> videoDownloads = QiNiuVideoDownloadHelper.getInstance().getDownloadList();
        int num = 0;
        for (VideoDownloadBean item : videoDownloads) {
            if (item.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_SUCCEED || item.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_DELETE) {
                continue;
            }
            num++;
        }
        return num;
    }

    /**
     * Matches by video id against the DB. A row left in DELETE goes through deleteVideo and counts
     * as absent, so the caller can add it again.
     */
    public boolean isVideoExistInDownloadList(VideoDownloadBean videoDownload) {
        ArrayList<VideoDownloadBean> beanList = QiNiuVideoDownloadHelper.getInstance().getDownloadList();
        if (beanList.isEmpty()) {
            Log.d(TAG, "beanList is empty");
            return false;
        }
        for (VideoDownloadBean item : beanList) {
            if (TextUtils.equals(videoDownload.getVideoId(), item.getVideoId())) {
                if (item.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_DELETE) {
                    deleteVideo(item.getVideoId(), null);
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the entry to RAW and forgets its last report, so its first callback is stored and
     * sent. A mapped id only rewrites its DB row; a new one is mapped, queued and inserted. Cover
     * and video downloads both start here, not in startDownload.
     */
    public void prepareDownload(VideoDownloadBean videoDownload) {
        Log.d(TAG, "prepareDownload");
        if (videoDownload == null) {
            return;
        }
        videoDownload.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_RAW);
        QiNiuVideoDownloadHelper.getInstance().forgetLastReport(videoDownload.getVideoId());
        if (downloadMap.get(videoDownload.getVideoId()) != null) {
            dbHelper.update(videoDownload);
        } else {
            downloadMap.put(videoDownload.getVideoId(), videoDownload);
            downloadQueue.offer(videoDownload);
            dbHelper.insert(videoDownload);
        }
        new QiNiuPicDownloader(context).download(videoDownload);
        QiNiuVideoDownloader qiNiuVideoDownloader = new QiNiuVideoDownloader();
        qiNiuVideoDownloader.download(videoDownload, context, videoDownloadController, alarmVideoDownloadTaskMap, lock);
    }

    /**
     * Only empties the queue; while the flag is set, a second call returns at once.
     */
    public void startDownload() {
        Log.d(TAG, "startDownload");
        if (isStartDownloading) {
            return;
        }
        isStartDownloading = true;
        // prepareDownload has already handed each queued video to its downloaders.
        while(downloadQueue.poll() != null) {
        }
        isStartDownloading = false;
    }

    /**
     * A paused, failed or stopped entry is downloaded again from the start, with its cover and
     * file paths kept. The callback gets 1 when it started, and 0 when the id is unknown or the
     * entry is still running or done.
     */
    public void restartDownload(String videoId, Callback callback) {
        Log.d(TAG, "restartDownload");
        VideoDownloadBean videoDownload = downloadMap.get(videoId);
        // An unknown id counts as RAW so it falls into the refusal below; e.g. PAUSE (9) passes
        // and DOWNLOADING (2) is refused.
        int state = videoDownload == null ? QiNiuVideoDownloadConstant.DOWNLOAD_RAW : videoDownload.getDownloadState();
        if (state != QiNiuVideoDownloadConstant.DOWNLOAD_PAUSE && state != QiNiuVideoDownloadConstant.DOWNLOAD_FAILED
                && state != QiNiuVideoDownloadConstant.DOWNLOAD_TERMINATED) {
            if (callback != null) {
                callback.invoke(0);
            }
            return;
        }
        // Progress is zeroed before prepareDownload, which sets RAW and, since the id is mapped,
        // only updates its DB row.
        videoDownload.setDownloadProgress(0);
        prepareDownload(videoDownload);
        // Sent here because prepareDownload does not send the list itself.
        QiNiuVideoDownloadHelper.getInstance().sendDownloadStateJsonToRN(downloadMap);
        if (callback != null) {
            callback.invoke(1);
        }
    }

    /**
     * Only an entry in DOWNLOADING is paused; one in DELETE has its transfer stopped too. The
     * callback gets 1 when paused, and 0 when the id is unknown or the entry is not downloading.
     * Entries in DELETE get no toast and no callback.
     */
    public void stopDownload(String videoId, Callback callback) {
        Log.d(TAG, "stopDownload");
        VideoDownloadBean videoDownload = downloadMap.get(videoId);
        if (videoDownload == null) {
            if (callback != null) {
                callback.invoke(0);
            }
            return;
        }
        int videoType = videoDownload.getVideoType();
        if (videoDownload.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_DOWNLOADING
                || videoDownload.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_DELETE) {
            Log.d(TAG, "stopDownload: video type = " + videoType);
            // Cloud and TF videos stop through the controller that downloads both, and alarm
            // videos pause their DownloadTask.
            if (videoType == VideoDownloadConstant.TYPE_VIDEO_CLOUD || videoType == VideoDownloadConstant.TYPE_VIDEO_TF) {
                videoDownloadController.stop(videoDownload.getCloudVideoDownloadId());
            } else { // 告警视频
                // Any type other than cloud or TF takes this path; without a stored task nothing
                // is paused.
                DownloadTask downloadTask = alarmVideoDownloadTaskMap.get(videoId);
                if (downloadTask != null) {
                    downloadTask.pause();
                }
            }
            if (videoDownload.getDownloadState() != QiNiuVideoDownloadConstant.DOWNLOAD_DELETE) {
                // The pause is set in memory and sent to JS; the DB row is not written here.
                videoDownload.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_PAUSE);
                QiNiuVideoDownloadHelper.getInstance().sendDownloadStateJsonToRN(downloadMap);
                if (callback != null) {
                    callback.invoke(1);
                }
            }
        } else {
            // Entries in any other state, e.g. PAUSE or FAILED, get a CAN_NOT_STOP toast and 0.
            if (videoDownload.getDownloadState() != QiNiuVideoDownloadConstant.DOWNLOAD_DELETE) {
                QiNiuVideoDownloadHelper.getInstance().sendDownloadToastJsonToRN(videoDownload, VideoDownloadConstant.TOAST_CAN_NOT_STOP);
                if (callback != null) {
                    callback.invoke(0);
                }
            }
        }
    }
}
