/*
 * Downloads a bean's cover picture on a new thread and saves it as a JPEG file at the bean's
 * picture path. Encryption settings come from the bean's picture fields for video type 0 and from
 * its video fields otherwise; mode 0 loads the URL with Glide, and any other mode loads a Picture
 * model built from the URL, the mode and a key derived from the bean. An empty file is created
 * before the fetch, so a file that already exists is treated as done, and that file is deleted
 * when no key or no bitmap is obtained. On success the local path is set on the bean and the bean
 * is passed to QiNiuVideoDownloadHelper.updateDownloadState.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.downloader.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.QiNiuVideoDownloadHelper;

import com.bumptech.glide.Glide;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.entity.glideForEncryptPicture.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.videolan.libijk.VideoDownloadBean;

/**
 * <pre>
 *     desc   : 下载图片
 * </pre>
 */
public class QiNiuPicDownloader {

    private static final String TAG = "QiNiuPicDownloader";

    /**
     * Used by Glide for loading and passed on to updateDownloadState; kept for the downloader's
     * lifetime.
     */
    private final Context context;

    public QiNiuPicDownloader(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; each call starts its own thread, and results reach the caller only through
     * the bean and updateDownloadState.
     */
    public void download(VideoDownloadBean videoDownloadBean) {

        Thread thread = new Thread(() -> {
            Log.d(TAG, "download: start");
            int encryptMode;
            String sessionKey;
            // video type 0 uses the picture-specific encryption settings
            if (videoDownloadBean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_CLOUD) {
                encryptMode = videoDownloadBean.getPicEncryptMode();
                sessionKey = videoDownloadBean.getPicSessionKey();
            } else {
                encryptMode = videoDownloadBean.getEncryptMode();
                sessionKey = videoDownloadBean.getSessionKey();
            }

            Log.d(TAG, "encryptMode = " + encryptMode);

            String picUrl = videoDownloadBean.getPicUrl();
            String picFilePath = videoDownloadBean.getPicFilePath();
            // Returns without touching any file or download state, so no local picture path is
            // set.
            if (TextUtils.isEmpty(picUrl) || TextUtils.isEmpty(picFilePath)) {
                Log.e(TAG, "picUrl or picPath is empty, so return");
                return;
            }
            // An existing file counts as already downloaded (a failed fetch deletes its empty
            // file). Only the path is recorded, with no fetch and no state update.
            File picFile = new File(picFilePath);
            if (picFile.exists()) {
                Log.d(TAG, "pic has been downloaded, picPath = " + picFilePath);
                videoDownloadBean.setLocalPicPath(picFilePath);
                return;
            }

            // If mkdirs fails, createNewFile below throws and the thread ends with no state
            // update.
            File parentFile = picFile.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }

            // This empty file is what the existence check above sees on later calls, so every
            // failure path below must delete it.
            try {
                picFile.createNewFile();
            } catch (IOException e) {
                // Escapes the thread and reaches the uncaught handler set below, which only prints
                // it.
                throw new RuntimeException(e);
            }

            Bitmap bitmap = null;
            if (encryptMode == 0) {
                try {
                    // Integer.MIN_VALUE is Glide's original-size marker, so the image is not
                    // scaled; get() blocks this worker thread until decoding ends, and any failure
                    // leaves bitmap null.
                    bitmap = Glide.with(context)
                            .asBitmap()
                            .load(picUrl)
                            .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .get();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            } else {
                // The key is built from the bean's oid, Ethernet MAC and the session key chosen
                // above; null means the encrypted picture cannot be decoded.
                byte[] nowSessionKey = VideoHelper.getBytesSessionKey(videoDownloadBean.getOid(), videoDownloadBean.getEthMac(), sessionKey);
                if (nowSessionKey == null) {
                    Log.e(TAG, "nowSessionKey is null, so return");
                    // Removes the placeholder so a later call fetches again.
                    picFile.delete();
                    return;
                }
                try {
                    bitmap = Glide.with(context)
                            .asBitmap()
                            .load(new Picture(picUrl, encryptMode, nowSessionKey))
                            .into(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .get();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            if (bitmap == null) {
                Log.d(TAG, "bitmap is null, so exit the thread");
                // Without this delete, the empty file would count as a finished download on the
                // next call.
                picFile.delete();
                return;
            }

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(picFile);
                // Always written as JPEG at quality 100, whatever the source format; the stream is
                // flushed only when compress reports success.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                    fileOutputStream.flush();
                }
                videoDownloadBean.setLocalPicPath(picFilePath);
                QiNiuVideoDownloadHelper.getInstance().updateDownloadState(videoDownloadBean, context);
                Log.d(TAG, "pic is downloaded, picPath = " + picFilePath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(fileOutputStream!=null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException error) {
                        error.printStackTrace();
                    }
                }
            }
        });
        // Catches anything that leaves the runnable, such as the RuntimeException from
        // createNewFile, and prints it instead of passing it to the default handler.
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }
}
