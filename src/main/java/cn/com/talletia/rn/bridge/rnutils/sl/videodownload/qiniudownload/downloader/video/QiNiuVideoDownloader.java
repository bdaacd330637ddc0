/*
 * Chooses a download Runnable from the bean's video type and submits it to the shared download
 * thread pool. Type 0 builds a cloud task, type 1 a TF card task, and any other value an alarm
 * task. Every task gets the bean, the context and the caller's lock; the controller goes only to
 * cloud and TF tasks, and the alarm task map only to alarm tasks. A failed submission is printed
 * and the runnable removed from the pool, with no change to the bean's state.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.downloader.video;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.alarmvideo.AlarmVideoDownloadTask;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.cloudvideo.CloudVideoDownloadTask;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.tfvideo.TFVideoDownloadTask;

import com.lzy.okserver.download.DownloadTask;
import com.tencent.mars.xlog.Log;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libijk.VideoDownloadBean;
import org.videolan.libijk.VideoDownloadControler;

/**
 * <pre>
 *     desc   : 下载视频
 * </pre>
 */
public class QiNiuVideoDownloader {

    private static final String TAG = "QiNiuVideoDownloader";

    public void download(VideoDownloadBean videoDownloadBean,
                         Context context,
                         VideoDownloadControler videoDownloadController,
                         ConcurrentMap<String, DownloadTask> alarmVideoDownloadTasks,
                         ReentrantLock lock) {

        Runnable runnable;
        int videoType = videoDownloadBean.getVideoType();
        Log.d(TAG, "video type = " + videoType);

        // 0: cloud video, 1: TF card video, otherwise alarm video
        if (videoType == VideoDownloadConstant.TYPE_VIDEO_CLOUD) {
            runnable = new CloudVideoDownloadTask(videoDownloadBean, context, videoDownloadController, lock);
        } else if (videoType == VideoDownloadConstant.TYPE_VIDEO_TF) {
            runnable = new TFVideoDownloadTask(videoDownloadBean, context, videoDownloadController, lock);
        } else {
            runnable = new AlarmVideoDownloadTask(videoDownloadBean, context, alarmVideoDownloadTasks, lock);
        }

        // One pool obtained from ThreadPoolUtil, so downloads of all video types queue together.
        BaseThreadPool myDownloadThreadPool = ThreadPoolUtil.getMyDownloadThreadPool();

        try {
            myDownloadThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the runnable in case it was queued before the failure.
            myDownloadThreadPool.remove(runnable);
        }
    }
}
