/*
 * Downloads one alarm video for a bean, decrypting it with an AES key built from the device id,
 * MAC and session key, then copies the finished file into the device album. run() holds the
 * caller's lock while it claims the bean by moving it from RAW to INIT, clears any stale
 * OkDownload task under the same tag and starts a new task. The listener callbacks push each state
 * or progress change through QiNiuVideoDownloadHelper.updateDownloadState. The caller shares the
 * video-id-to-task map and the lock: the map gets an entry after start and loses it in onFinish.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.alarmvideo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.AESKey;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.tencent.mars.xlog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.videolan.libijk.VideoDownloadBean;

public class AlarmVideoDownloadTask implements Runnable {
    /**
     * Changed by run and by every listener callback, each change followed by updateDownloadState
     * so the new state is reported.
     */
    private final VideoDownloadBean bean;
    private final Context context;
    /**
     * Keyed by video id, not by the OkDownload tag; onFinish and later runs use it to find this
     * video's task.
     */
    private final ConcurrentMap<String, DownloadTask> alarmVideoDownloadTaskMap;
    private static final String TAG = "AlarmVideoDownloadTask";
    /**
     * Tasks given the same lock do their setup one at a time; the listener callbacks registered in
     * run never take it.
     */
    private final ReentrantLock lock;

    public AlarmVideoDownloadTask(VideoDownloadBean bean, Context context, ConcurrentMap<String, DownloadTask> alarmVideoDownloadTaskMap, ReentrantLock lock) {
        this.bean = bean;
        this.context = context;
        this.alarmVideoDownloadTaskMap = alarmVideoDownloadTaskMap;
        this.lock = lock;
    }

    @Override
    public void run() {
        // Taken before the state check, so two holders of this lock cannot both see RAW and start
        // the same bean.
        lock.lock();
        try {
            // Any state other than RAW returns at once; the finally block still releases the lock.
            if (bean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_RAW) {
                bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_INIT);
                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
            } else {
                return;
            }
            //开始下载
            String url = bean.getDownloadUrl();
            String devId = bean.getOid();
            String ethMac = bean.getEthMac();
            String sessionKey = bean.getSessionKey();
            Log.d(TAG, "url = " + url + ", devId = " + devId + ", ethMac = " + ethMac +
                    ", sessionKey = " + (sessionKey != null ? "***" : null) + ", encryptMethod = " + bean.getEncryptMode());

            byte[] bytesKey = VideoHelper.getBytesSessionKey(devId, ethMac, sessionKey);
            // A null key ends the run with only a log, leaving the bean in INIT, so it is not
            // claimed again by a later run.
            if (bytesKey != null) {
                // OkDownload tasks are keyed by this tag, one per video: videos sharing a key keep
                // their own tasks.
                String tag = TAG + "-" + bean.getVideoId();
                if (OkDownload.getInstance().hasTask(tag)) {
                    // An existing task is kept only when it is the same object stored for this
                    // video and the bean reports DOWNLOADING; otherwise it is removed so that
                    // save() below registers a new one.
                    if (OkDownload.getInstance().getTask(tag) == alarmVideoDownloadTaskMap.get(bean.getVideoId()) &&
                            bean.getDownloadState() == QiNiuVideoDownloadConstant.DOWNLOAD_DOWNLOADING) {
                        Log.d(TAG, "video is downloading");
                        return;
                    } else {
                        Log.d(TAG, "task is existed, need to remove task before downloading");
                        OkDownload.getInstance().removeTask(tag);
                    }
                }
                // Downloads land in a fixed AlarmVideoDownloadTask subfolder of the app cache
                // path.
                String folderPath = FileUtil.getCachePath(context) + File.separator + TAG;
                // The file is named by download time, which is unique per video.
                String fileName = bean.getDownloadTime() + ".mp4";
                String downloadFilePath = folderPath + File.separator + fileName;
                Log.d(TAG, "alarm video downloadFilePath = " + downloadFilePath);
                // Recorded on the bean before the request starts, so state updates carry the
                // target path from the first callback.
                bean.setDownloadFilePath(downloadFilePath);
                GetRequest<File> request = OkGo.get(url);

                // The folder is set on the shared OkDownload instance, so it must come before
                // request() for this task to write there.
                OkDownload.getInstance().setFolder(folderPath);
                // extra1 carries the AES key with the task; save() persists it before start() runs
                // it.
                DownloadTask task = OkDownload.request(tag, request)
                        .fileName(fileName)
                        .extra1(new AESKey(bytesKey))
                        .register(new DownloadListener(tag){
                            @Override
                            public void onError(Progress progress) {
                                Log.d(TAG, "video downloading error");
                                // The failed task stays in OkDownload and in the map; a later run
                                // with the same tag removes it at the existence check.
                                bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_FAILED);
                                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
                            }

                            @Override
                            public void onFinish(File file, Progress progress) {
                                Log.d(TAG, "video downloading finish");
                                DownloadTask task = alarmVideoDownloadTaskMap.get(bean.getVideoId());
                                if (task != null) {
                                    // Both the OkDownload entry and this listener are dropped, so
                                    // the tag is free for a later download of the same video.
                                    OkDownload.getInstance().removeTask(task.progress.tag);
                                    task.unRegister(task.progress.tag);
                                }
                                alarmVideoDownloadTaskMap.remove(bean.getVideoId());
                                // moveVideoToAlbum catches its own copy errors, so SUCCEED is
                                // reported after it whether or not the copy worked.
                                moveVideoToAlbum(context, file.getAbsolutePath(), FileUtil.getAlbumPath(devId), devId, fileName);
                                bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_SUCCEED);
                                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
                            }

                            @Override
                            public void onProgress(Progress progress) {
                                // The size only grows: a bean size of 0 and a currentSize of 2048
                                // give 2048, and a later smaller value is ignored.
                                if (bean.getVideoSize() < progress.currentSize) {
                                    bean.setVideoSize(progress.currentSize);
                                }
                                // fraction runs from 0 to 1; JS gets a percentage.
                                bean.setDownloadProgress((int) (progress.fraction * 100));
                                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
                            }

                            @Override
                            public void onStart(Progress progress) {
                                // This is the state the existence check compares against when the
                                // same video is requested again.
                                bean.setDownloadState(QiNiuVideoDownloadConstant.DOWNLOAD_DOWNLOADING);
                                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(bean, context);
                                Log.d(TAG, "video downloading starts");
                            }

                            // Left empty, so removals at the existence check or in onFinish send
                            // no state update.
                            @Override
                            public void onRemove(Progress progress) {
                            }
                        })
                        .save();
                task.start();
                // Stored after start(), under the video id that onFinish looks up.
                alarmVideoDownloadTaskMap.put(bean.getVideoId(), task);
            } else {
                Log.d(TAG, "bytesKey is null, so exit the " + TAG + " thread");
            }
        } catch (Exception e) {
            // Exceptions are only printed; the bean keeps whatever state was last set.
            e.printStackTrace();
        } finally {
            // lock() sits before the try, so the lock is held on every path that reaches here.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * albumPath is the album directory. On Android 10 and above the copy goes through MediaStore
     * under a relative path; below that the file is written directly and the album is refreshed.
     * The cache file is deleted after the copy.
     */
    private void moveVideoToAlbum(Context context, String oldFile, String albumPath, String deviceId, String fileName) {
        Log.d(TAG, "oldFile = " + oldFile);
        Log.d(TAG, "albumPath = " + albumPath);
        File oldVideoFile = new File(oldFile);
        // From API 29 the copy goes through MediaStore; below that the file is copied directly and
        // the album is refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android 10 及以上操作
            //java nio文件相关操作需API 26 以上版本才能使用
            File newVideoFile = new File(albumPath);
            try {
                if (!newVideoFile.exists()) {
                    // The album directory is created on the file system even though the data is
                    // written through the content resolver.
                    newVideoFile.mkdirs();
                }
                ContentValues values = new ContentValues();
                // The row is placed by relative path from getDCIMPath, named fileName and typed as
                // MP4 video.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, FileUtil.getDCIMPath(deviceId));
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                Uri newVideoUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentResolver resolver = context.getContentResolver();
                // insertUri is the new row's own URI and is the target of the copy; newVideoUri is
                // the collection it was inserted into.
                Uri insertUri = resolver.insert(newVideoUri, values);
                if (FileUtil.isValidVideoUri(newVideoUri)) {
                    try (InputStream inputStream = Files.newInputStream(oldVideoFile.toPath());
                         OutputStream outputStream = resolver.openOutputStream(insertUri)) {
                        // A null stream is thrown, rethrown by the catch below and logged by the
                        // outer catch, which also skips the cache deletion.
                        if (outputStream != null) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        } else {
                            throw new Exception("outputStream is null");
                        }
                    } catch (Exception e) {
                        throw new Exception();
                    }
                }
                //移动完成删除旧视频的缓存
                oldVideoFile.delete();
                Log.d(TAG, "move to album successful");
            } catch (Exception e) {
                Log.d(TAG, "move to album failed");
                e.printStackTrace();
            }
        } else {
            //Android 10 以下操作
            String nowVideoPath = albumPath + File.separator + fileName;
            Log.d(TAG, "nowVideoPath = " + nowVideoPath);
            File newVideoFile = new File(nowVideoPath);
            try{
                if (!newVideoFile.exists()) {
                    if (newVideoFile.getParentFile() != null) {
                        newVideoFile.getParentFile().mkdirs();
                    }
                    // An existing file is not recreated, but FileOutputStream truncates it, so an
                    // earlier copy is overwritten.
                    newVideoFile.createNewFile();
                }
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(newVideoFile));
                     InputStream inputStream = new BufferedInputStream(new FileInputStream(oldVideoFile))) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    // Flushed before the cache file is deleted, so buffered bytes reach the album
                    // file first.
                    outputStream.flush();
                    //移动完成删除旧视频的缓存
                    oldVideoFile.delete();
                    Log.d(TAG, "move to album successful");
                }
            } catch (IOException e) {
                Log.d(TAG, "move to album failed");
                e.printStackTrace();
            }
            // Runs after both success and a caught failure, pointing the media scan at the target
            // path.
            QiNiuVideoDownloadHelper.getInstance().refreshAlbum(context, nowVideoPath);
        }
    }
}
