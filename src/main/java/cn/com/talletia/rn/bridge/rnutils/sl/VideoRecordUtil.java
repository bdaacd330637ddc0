/*
 * Records the playing video to an mp4 in the app cache and saves a cover picture for it.
 * startVideoRecord checks that the player is playing, picks a timestamped path, queues a cover
 * grab on the picture pool and starts the recorder, answering 1 or 0 through the callback.
 * stopVideoRecord stops the recorder, checks the device and the file, waits for the grab, writes
 * the cover to the cache and moves the video into the album by API level. It returns the cover
 * path, or "" on any failure. clearAll deletes the cached files, frees the bitmap and drops the
 * singleton, so the next getInstance starts empty.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import ijk.media.player.IjkMediaPlayer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class VideoRecordUtil {

    private static final String TAG = "VideoRecordUtil";

    /**
     * Created lazily by getInstance and set to null by clearQuote.
     */
    private static VideoRecordUtil videoRecordUtil;
    private String videoCachePath;
    /**
     * Seconds since the epoch, not milliseconds.
     */
    private long startVideoRecordTime;
    /**
     * Milliseconds; names both files, e.g. 1234 gives "<cache>/1234.mp4" and a cover saved under
     * "1234".
     */
    private long timestamp;
    private String nowDevId;
    /**
     * Set only by stopVideoRecord; clearAll deletes the file it points to.
     */
    private String imagePath;
    /**
     * Written by the grab task on a pool thread and read by stopVideoRecord on the caller's
     * thread.
     */
    private volatile Bitmap bitmap;
    private volatile PicCatchUtil picCatchUtil;
    /** Counted down when the cover grab of the current recording has ended, or was refused. */
    private volatile CountDownLatch picCatchDone;
    private IjkMediaPlayer ijkMediaPlayer;
    private BaseThreadPool picCatchThreadPool;
    private boolean isRecording;

    public static VideoRecordUtil getInstance() {
        if(videoRecordUtil == null) {
            videoRecordUtil = new VideoRecordUtil();
        }
        return videoRecordUtil;
    }

    /**
     * Q is API level 29; stopVideoRecord calls this only on that level or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean moveVideoToAlbumAfterQ(
            Context context,
            String currDevId,
            String fileName,
            File file) {

        Log.d(TAG, "moveVideoToAlbumAfterQ");
        return FileUtil.moveVideoToAlbumAfterQ(
                context,
                currDevId,
                fileName,
                file);
    }

    private boolean moveVideoToAlbumBeforeQ(
            Context context,
            String currDevId,
            String fileName,
            File file) {

        Log.d(TAG, "moveVideoToAlbumBeforeQ");
        return FileUtil.moveVideoToAlbumBeforeQ(
                context,
                currDevId,
                fileName,
                file);
    }

    private void updateSavePath(Context context, String nowDevId) {
        // Timestamp, device and path change together here, so the video and its cover share one
        // timestamp.
        timestamp = System.currentTimeMillis();
        this.nowDevId = nowDevId;
        videoCachePath = FileUtil.getCachePath(context) + File.separator + timestamp + ".mp4";
        Log.d(TAG, "updateSavePath: videoCachePath = " + videoCachePath);
    }

    public void cancelRecord() {
        if(ijkMediaPlayer != null) {
            // The recorder is stopped before clearAll deletes the file it writes to.
            ijkMediaPlayer.StopRecord();
        }
        clearAll();
        Log.d(TAG, "cancelVideoRecord: cancel recording success!");
    }

    public void clearAll() {
        Log.d(TAG, "clearAll");

        // Both paths are null before the first recording, so clearAll is harmless on a fresh
        // object.
        File videoCacheFile = null;
        if(videoCachePath != null) {
            videoCacheFile = new File(videoCachePath);
        }

        File imageFile = null;
        if(imagePath != null) {
            imageFile = new File(imagePath);
        }

        //删除视频缓存文件
        if((videoCacheFile != null) && (videoCacheFile.exists())) {
            videoCacheFile.delete();
        }

        //删除图片缓存文件
        if((imageFile != null) && (imageFile.exists())) {
            imageFile.delete();
        }

        //释放bitmap资源
        if(bitmap != null) {
            if(!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        isRecording = false;

        // Dropping the singleton comes last; a caller still holding this object sees emptied
        // fields.
        clearQuote();
    }

    public void startVideoRecord(
            Context context,
            IjkPlayerController playerController,
            String nowDevId,
            Callback callback) {

        // The player reference is kept even when the state check below fails.
        ijkMediaPlayer = playerController.getIjkMediaPlayer();

        // Recording only starts while the controller reports STATE_PLAYING.
        if(ijkMediaPlayer != null && playerController.getPlayerState() == IjkPlayerController.STATE_PLAYING) {
            isRecording = true;
            updateSavePath(context, nowDevId);

            // Reset before the task is queued so a cover from an earlier recording is never saved.
            // Stop waits for the task, so it saves this recording's cover.
            picCatchUtil = null;
            bitmap = null;
            CountDownLatch done = new CountDownLatch(1);
            picCatchDone = done;
            // The grab builds a PicCatchUtil and keeps its bitmap; on an exception the partial
            // grab's bitmap is cleared, and finally releases the latch either way.
            Runnable runnable = () -> {
                try {
                    picCatchUtil = new PicCatchUtil(context, playerController, nowDevId, timestamp);
                    setBitmap(picCatchUtil.getBitmap());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Read once: stop may null the field on another thread.
                    PicCatchUtil grabbed = picCatchUtil;
                    if(grabbed != null) {
                        grabbed.clearBitmap();
                    }
                } finally {
                    done.countDown();
                }
            };
            // If queuing throws, the task is taken off the pool and the latch is released by hand
            // so stopVideoRecord does not block on a task that will not run.
            try{
                picCatchThreadPool = ThreadPoolUtil.getPicCatchThreadPool();
                picCatchThreadPool.execute(runnable);
            } catch (Exception e) {
                e.printStackTrace();
                if(picCatchThreadPool != null) {
                    picCatchThreadPool.remove(runnable);
                }
                done.countDown();
            }

            // Start time is taken in seconds just before the recorder starts.
            startVideoRecordTime = System.currentTimeMillis() / 1000;
            ijkMediaPlayer.StartRecord(videoCachePath);
            // The callback reports 1 once StartRecord has been called; its outcome is not checked.
            callback.invoke(1);
        } else {
            callback.invoke(0);
            // clearAll here also drops the singleton.
            clearAll();
            Log.e(TAG, "startVideoRecord: player is invalid, so return");
        }
    }

    public String stopVideoRecord(
            Context context,
            String nowDevId) {

        // "" is the answer for every early return below.
        imagePath = "";

        // No player means no recording was started on this instance.
        if(ijkMediaPlayer == null) {
            return imagePath;
        }

        //停止视频录制
        ijkMediaPlayer.StopRecord();

        // Start at 100 s and stop at 130 s gives 30; the value is only logged.
        long recordTime = (System.currentTimeMillis() / 1000) - startVideoRecordTime;
        Log.d(TAG, "stopVideoRecord: recordTime = " + recordTime);

        //是否当前设备
        if(!this.nowDevId.equals(nowDevId)) {
            Log.d(TAG, "stopVideoRecord: devId is different");
            clearAll();
            return imagePath;
        }

        //是否有视频缓存
        File videoCacheFile = new File(videoCachePath);
        // File.length() is 0 for a missing file as well as an empty one, so both cases end here.
        if(videoCacheFile.length() == 0) {
            Log.d(TAG, "stopVideoRecord: videoCacheFile.length() == 0");
            clearAll();
            return imagePath;
        }

        // The cover grab may still be running: its picture is this recording's cover.
        try {
            picCatchDone.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the code goes on without waiting further.
            Thread.currentThread().interrupt();
        }

        //是否有图片缓存
        if(picCatchUtil != null) {
            try {
                // The cover goes to the cache, named by the recording's timestamp; an exception
                // leaves imagePath as "".
                imagePath = picCatchUtil.savePicToPath(bitmap, FileUtil.getCachePath(context), String.valueOf(timestamp));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The grabber's bitmap and reference are released whether saving worked or not.
                picCatchUtil.clearBitmap();
                picCatchUtil = null;
            }
        } else {
            Log.d(TAG, "stopVideoRecord: picCatchUtil is null");
            clearAll();
            return imagePath;
        }

        Log.d(TAG, "stopVideoRecord: imagePath = " + imagePath);
        // Without a cover, clearAll deletes the recorded video as well.
        if("".equals(imagePath)) {
            Log.d(TAG, "stopVideoRecord: imagePath == \"\"");
            clearAll();
            return imagePath;
        }

        //保存视频录制结果到相册
        boolean moved;
        // Below API 29 the pre-Q helper is used, else the Q helper.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            moved = moveVideoToAlbumBeforeQ(context, nowDevId, timestamp + ".mp4", videoCacheFile);
        } else {
            moved = moveVideoToAlbumAfterQ(context, nowDevId, timestamp + ".mp4", videoCacheFile);
        }

        // A successful stop does not call clearAll, so the singleton and the cover file remain.
        isRecording = false;
        // A failed move keeps the recording in the cache and answers that nothing was saved.
        return moved ? imagePath : "";
    }

    private Bitmap getBitmap() {
        return bitmap;
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void clearQuote() {
        // Only the static reference is cleared; the fields of this object are left as they are.
        if(videoRecordUtil != null) {
            videoRecordUtil = null;
        }
    }

    public String getNowDevId() {
        return nowDevId;
    }

    public long getStartVideoRecordTime() {
        return startVideoRecordTime;
    }

    /**
     * True from a successful start until clearAll or the end of stopVideoRecord.
     */
    public boolean isVideoRecording() {
        return isRecording;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private VideoRecordUtil() {
        //do nothing
    }

}
