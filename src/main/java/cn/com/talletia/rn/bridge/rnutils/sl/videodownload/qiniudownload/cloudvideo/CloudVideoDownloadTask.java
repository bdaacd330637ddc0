/*
 * Runs one cloud video download under a shared lock. A bean still in the raw state gets a download
 * id derived from its video id and has its output file created. The controller is then started
 * with a CloudVideoDownloadStateWatcher, which reports state back through
 * QiNiuVideoDownloadHelper. A bean in any other state is only passed to the helper, and any
 * exception marks the bean failed and reports that. Because the lock is passed in, the run bodies
 * of tasks sharing it never overlap.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.cloudvideo;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libijk.VideoDownloadBean;
import org.videolan.libijk.VideoDownloadControler;

/**
 * 云视频下载任务
 */
public class CloudVideoDownloadTask implements Runnable {

    private static final String TAG = "CloudVideoDownloadTask";

    private final VideoDownloadBean bean;
    private final Context context;
    private final VideoDownloadControler cloudVideoDownloadController;
    /**
     * Held for the whole of run(), so other tasks built with the same lock wait until this one has
     * started its download or finished reporting.
     */
    private final ReentrantLock lock;

    public CloudVideoDownloadTask(VideoDownloadBean bean, Context context, VideoDownloadControler cloudVideoDownloadController, ReentrantLock lock){
        this.bean = bean;
        this.context = context;
        this.cloudVideoDownloadController = cloudVideoDownloadController;
        this.lock = lock;
    }

    /**
     * 根据videoId获取volumeNum
     * @param videoId 视频ID
     * @return volumeNum
     */
    private long getNumOfVideoId(String videoId) {
        // The id must contain an underscore followed by a number, e.g. "cam_42" gives 42;
        // otherwise split or parse throws and run() reports the download as failed.
        String[] temps = videoId.split("_");
        return Long.parseLong(temps[1]);
    }

    /**
     * 根据volumeNum，获取随机写入cloudVideoDownloadId， 确保相同mp4文件rangeId固定
     * @param volumeNum
     * @return ragneId
     */
    private int getRandomId(long volumeNum) {
        // java.util.Random with a fixed seed yields the same sequence, so the same volume number
        // always maps to the same id; for instance, every retry of volume 42 gets one identical
        // value.
        Random random = new Random(volumeNum);
        return random.nextInt();
    }

    @Override
    public void run() {
        lock.lock();
        try {
            int state = bean.getDownloadState();
            // 0：未下载
            if(state == QiNiuVideoDownloadConstant.DOWNLOAD_RAW){
                long volumeNum = getNumOfVideoId(bean.getVideoId());
                final int cloudVideoDownloadId = getRandomId(volumeNum);
                bean.setCloudVideoDownloadId(cloudVideoDownloadId);

                String downloadUrl = bean.getDownloadUrl();
                String downloadFilePath = bean.getDownloadFilePath();
                double duration = bean.getDuration();
                int fps = bean.getFps();
                int encryptMode = bean.getEncryptMode();
                String hexSessionKey = VideoHelper.getHexSessionKey(bean.getOid(), bean.getEthMac(), bean.getSessionKey());
                Log.d(TAG, "======================= cloudVideoDownloadTask =======================");
                Log.d(TAG, "cloudVideoDownloadId = " + cloudVideoDownloadId);
                Log.d(TAG, "downloadUrl = " + downloadUrl);
                Log.d(TAG, "downloadFilePath = " + downloadFilePath);
                Log.d(TAG, "duration = " + duration);
                Log.d(TAG, "fps = " + fps);
                Log.d(TAG, "encryptMethod = " + encryptMode);
                // Only whether the key exists is logged, not the key itself.
                Log.d(TAG, "hexSessionKey = " + (hexSessionKey == null ? "null" : "******"));
                Log.d(TAG, "======================================================================");
                // Returning here leaves the bean's state unchanged and sends no update; the
                // finally block still releases the lock.
                if(hexSessionKey == null) {
                    Log.d(TAG, "hexSessionKey is null, so exit the thread");
                    return;
                }

                // 检查有没有存在 如果没有则创建文件
                File downloadFile = new File(downloadFilePath);
                // Parent directories are created first because createNewFile fails when they are
                // missing.
                if (!downloadFile.exists()){
                    if (downloadFile.getParentFile()!=null){
                        downloadFile.getParentFile().mkdirs();
                    }
                    try {
                        downloadFile.createNewFile();
                    } catch (IOException e) {
                        // This is caught by the outer catch, so a file that cannot be created
                        // skips start() and the download is reported failed.
                        throw new RuntimeException(e);
                    }
                }

                cloudVideoDownloadController.start(cloudVideoDownloadId, downloadUrl, downloadFilePath, duration, fps, new CloudVideoDownloadStateWatcher(context,downloadFile), encryptMode, hexSessionKey);
            } else {
                // A bean already past the raw state is not restarted; its current state is just
                // reported again.
                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any failure above, including a malformed video id, is recorded on the bean as
            // DOWNLOAD_FAILED before reporting.
            bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_FAILED);
            QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
        }finally {
            if(lock.isHeldByCurrentThread()){
                lock.unlock();
            }
        }
    }
}
