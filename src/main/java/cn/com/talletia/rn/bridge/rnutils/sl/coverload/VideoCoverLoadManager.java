/*
 * Loads a cover image for each registered video path in the background and hands its file path
 * back through a per-path callback. Registration stores the CoverBean in the database and in
 * memory, queues the path, and starts a loader thread. The loader drains the queue in rounds of
 * poolSize tasks on a fixed pool. For each entry still marked visible, a task grabs a scaled
 * frame, saves it under the cover cache directory for its video type, records the path and fires
 * the callback. coverMgrMap and coverCallbackMap are shared by registration, the pool tasks and
 * deleteCover, so removing a path from them stops a pending save.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.PicCatchUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoCoverLoadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.database.VideoCoverLoadDBHelper;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * 用于管理cover的获取
 */
public class VideoCoverLoadManager {
    private static final String TAG = "VideoCoverLoadManager";
    /**
     * Receives an insert on registration and an update when a cover path is set, and is the second
     * place getCoverPath looks.
     */
    private final VideoCoverLoadDBHelper dbHelper;
    /**
     * Paths waiting for a frame; registering the same path twice queues it twice.
     */
    private final LinkedBlockingQueue<String> coverLoadQueue;
    /**
     * Pending entries keyed by video path; a task removes its entry once processed, so later
     * lookups fall back to the database or the cache file.
     */
    private final ConcurrentMap<String, CoverBean> coverMgrMap;
    //存放获取到的videoPath到view的callBack
    private final ConcurrentMap<String, CoverCallback> coverCallbackMap;
    private final PicCatchUtil picCatchUtil;
    private final int poolSize;
    /**
     * True while one run of startLoadCover is draining the queue.
     */
    private volatile boolean startLoading;

    /**
     * poolSize must be at least 1, since Executors.newFixedThreadPool rejects smaller sizes, and
     * it is both the thread count and the number of tasks per round.
     */
    public VideoCoverLoadManager(Context context, int poolSize) {
        // 初始化CoverDbHelper
        this.dbHelper = new VideoCoverLoadDBHelper(context);
        this.coverLoadQueue = new LinkedBlockingQueue<>();
        this.coverMgrMap = new ConcurrentHashMap<>();
        this.coverCallbackMap = new ConcurrentHashMap<>();
        // 初始化PicCatchUtil
        this.picCatchUtil = new PicCatchUtil();
        this.poolSize = poolSize;
    }

    /**
     * Called on a pool thread while the manager's lock is held, at most once per registration.
     */
    public interface CoverCallback {
        void onCoverExists(String coverPath);
    }

    /**
     * Example: "/sdcard/DCIM/clip01.mp4" gives "clip01".
     */
    private String extractLocalVideo(String videoPath) {
        String fileName = videoPath.substring(videoPath.lastIndexOf('/') + 1);
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    /**
     * False once the entry is gone, for example after deleteCover, so the task drops the callback
     * without decoding a frame.
     */
    private synchronized boolean getCoverVisible(String videoPath) {
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            return coverBean.isVisible();
        }
        return false;
    }

    private synchronized String getVideoType(String videoPath) {
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            return coverBean.getVideoType();
        }
        return null;
    }

    /**
     * "local" is named after the file. Alarm and cloud videos are named by a digest of the whole
     * path, so each gets its own cover file.
     */
    private synchronized String parseCoverNameFromPath(String videoType, String videoPath) {
        // Any type other than the three listed returns this empty name.
        String coverName = "";
        switch (videoType) {
            case "alarm":
            case "cloud": {
                // A name-based UUID depends only on the path bytes, so the same path maps to the
                // same file name on every run and getCoverPath can find it later.
                coverName = UUID.nameUUIDFromBytes(videoPath.getBytes(StandardCharsets.UTF_8)).toString();
                break;
            }
            case "local": {
                coverName = extractLocalVideo(videoPath);
                break;
            }
            default: {
                break;
            }
        }
        return coverName;
    }

    /**
     * Writes nothing when the entry has already left memory, so no database update happens either.
     */
    private synchronized void setCoverPath(String videoPath, String coverPath) {
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            coverBean.setCoverPath(coverPath);
            dbHelper.update(coverBean);
        }
    }

    // 开始从队列中获取每个videoPath对应的cover
    private void startLoadCover(Context context) {
        // Every registration starts a new thread. While a run is active, the extra threads return
        // here, and the running loop picks up their queue entries. Checked and set under the lock
        // that registration holds, so only one run loads at a time.
        synchronized (this) {
            if (startLoading) {
                return;
            }
            startLoading = true;
        }

        // A new pool is made for each run and shut down at its end.
        ExecutorService executor = Executors.newFixedThreadPool(poolSize);
        Log.d(TAG, "startLoadCover: start");
        // Each round submits exactly poolSize tasks and waits for all of them before checking the
        // queue again. Example: poolSize 3 with 5 queued paths gives two rounds, and in the second
        // round one task polls null and returns at once.
        while (!coverLoadQueue.isEmpty()) {
            CountDownLatch latch = new CountDownLatch(poolSize);
            for (int i = 0; i < poolSize; i++) {
                executor.submit(() -> {
                    try {
                        String videoPath = coverLoadQueue.poll();
                        Log.d(TAG, "startLoadCover: videoPath = " + videoPath);
                        // poll returns null once another task has emptied the queue; the finally
                        // block still counts the latch down.
                        if (TextUtils.isEmpty(videoPath)) {
                            return;
                        }

                        boolean isCoverVisible = getCoverVisible(videoPath);
                        Log.d(TAG, "startLoadCover: isCoverVisible = "+isCoverVisible);
                        // The visibility check is synchronized on the manager, so it waits while
                        // registration still holds the lock between queueing the path and putting
                        // its bean in the map.
                        if (isCoverVisible) {
                            String videoType = getVideoType(videoPath);
                            //用于通过路径获取缓存图片
                            FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
                            fmmr.mySetDataSource(videoPath);
                            // 获取视频帧并缩放为320x180
                            Bitmap bitmap = fmmr.getScaledFrameAtTime(-1, 320, 180);
                            // 关闭FFmpegMediaMetadataRetriever对象，释放资源
                            fmmr.release();
                            Log.d(TAG, "startLoadCover: bitmap = "+bitmap);
                            //这里是判断videoPath是否经过删除,删除后不需要缓存了
                            if (coverMgrMap.containsKey(videoPath)) {
                                String cachePath = FileUtil.getCoverCachePath(context) + File.separator + videoType;
                                // The file lands at cacheDir/videoType/name, the same path
                                // getCoverPath rebuilds when memory and the database have none.
                                String coverPath = picCatchUtil.savePicToPath(bitmap, cachePath, parseCoverNameFromPath(videoType, videoPath));
                                // An empty result means nothing was saved, so no database write or
                                // callback happens.
                                if (!TextUtils.isEmpty(coverPath)) {
                                    Log.d(TAG, "startLoadCover: coverPath = "+coverPath);
                                    setCoverPath(videoPath, coverPath);
                                    triggerCoverCallback(videoPath, coverPath);
                                }
                            }
                        } else {
                            coverCallbackMap.remove(videoPath);
                        }
                        // Runs on both branches, so an entry stays in memory only until its task
                        // is done.
                        coverMgrMap.remove(videoPath);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        latch.countDown();
                    }
                });
            }
            try {
                // If the wait is interrupted, the loop still goes on to check the queue.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        executor.shutdown();
        try {
            // All tasks have already finished after the last latch, so this returns once the pool
            // threads stop.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "startLoadCover: end");
        synchronized (this) {
            startLoading = false;
            // A path registered after the last round was skipped by its own thread, so this run
            // loads it too; else VideoCoverLoadUtil is reset once the pool has drained.
            if (coverLoadQueue.isEmpty()) {
                stopLoadCover();
                return;
            }
        }
        // Runs again on the same loader thread for paths queued after the last check.
        startLoadCover(context);
    }

    private synchronized void triggerCoverCallback(String videoPath, String coverPath) {
        CoverCallback coverCallback = coverCallbackMap.get(videoPath);
        if (coverCallback != null) {
            coverCallback.onCoverExists(coverPath);
        }
        //无论是否取到值都去除
        coverCallbackMap.remove(videoPath);
    }

    public synchronized void deleteCover(Context context, String videoType, String videoPath) {
        // Removing the entries first makes a running task skip the save and drop the callback. It
        // also means the lookup below can only find the path in the database or the cache file.
        coverMgrMap.remove(videoPath);
        coverCallbackMap.remove(videoPath);
        String coverPath = getCoverPath(context, videoType, videoPath);
        if (!TextUtils.isEmpty(coverPath)) {
            File coverFile = new File(coverPath);
            if (coverFile.delete()) {
                Log.d(TAG, "deleteCover: coverPath = " + coverPath + " is deleted");
            }
        }
    }

    /**
     * Looks in memory, then the database, then the cache file at the name built by
     * parseCoverNameFromPath, and returns "" if none of them has a cover.
     */
    public synchronized String getCoverPath(Context context, String videoType, String videoPath) {
        String coverPath = "";
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            coverPath = coverBean.getCoverPath();
        }
        if (TextUtils.isEmpty(coverPath)) {
            coverPath = dbHelper.queryCoverPath(videoPath);
        }
        //内存和数据库中都没有时，检查缓存目录中是否已有cover文件
        if (TextUtils.isEmpty(coverPath)) {
            String cachePath = FileUtil.getCoverCachePath(context) + File.separator + videoType + File.separator + parseCoverNameFromPath(videoType,videoPath);
            File cacheCoverFile = new File(cachePath);
            if (cacheCoverFile.exists()) {
                // This only records the path if the entry is still in memory.
                setCoverPath(videoPath, cachePath);
                coverPath = cachePath;
            }
        }
        return coverPath;
    }

    public synchronized void registerCoverCallback(Context context, CoverBean coverBean, CoverCallback coverCallback) {
        String videoPath = coverBean.getVideoPath();
        Log.d(TAG, "registerCoverCallback: videoPath = " + videoPath);
        // Insert, queue and map updates all happen under the same lock that the pool tasks'
        // lookups take.
        dbHelper.insert(coverBean);

        coverLoadQueue.offer(videoPath);

        coverMgrMap.put(videoPath, coverBean);

        coverCallbackMap.put(videoPath, coverCallback);

        // Every call starts another thread; startLoading makes the extra ones return at once.
        Runnable runnable = () -> startLoadCover(context);
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    /**
     * Clears paths not yet polled; tasks already running still finish.
     */
    public synchronized void stopLoadCover() {
        Log.d(TAG, "stopLoadCover");
        if (!coverLoadQueue.isEmpty()) {
            coverLoadQueue.clear();
        }

        VideoCoverLoadUtil videoCoverLoadUtil = VideoCoverLoadUtil.getInstance();
        if (videoCoverLoadUtil != null) {
            videoCoverLoadUtil.clear();
        }
    }
}
