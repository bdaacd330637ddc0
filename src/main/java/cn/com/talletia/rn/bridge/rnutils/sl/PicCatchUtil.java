/*
 * Saves a Bitmap as a JPEG at quality 100 and returns the saved file's path, or "" when nothing
 * was saved. savePic picks by SDK level: on Android Q and later it inserts a MediaStore row marked
 * pending, writes through the resolver and then publishes the row; before Q it writes the file
 * directly and asks the media scanner to index it. savePicToPath writes to a directory the caller
 * names instead. The constructor's devId and timestamp decide the folder and file name, and a
 * timestamp of 0 means the current time is used. getBitmap grabs a frame from the player
 * controller, and clearBitmap recycles whatever the bitmap field holds.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PicCatchUtil {
    private static final String TAG = "PicCatchUtil";
    private IjkPlayerController ijkPlayerController;
    private String devId;
    private Context context;
    private long timestamp;
    private Bitmap bitmap;
    /**
     * Set by getImageContentValues and returned by saveBitmapToAlbumAfterQ, so it always names the
     * file of the most recent Q-and-later save.
     */
    private String imagePath; // 图片路径

    public PicCatchUtil() {
    }

    /**
     * The context is needed for the ContentResolver and the media scanner, and a timestamp of 0
     * makes each save use the current time instead.
     */
    public PicCatchUtil(Context context, IjkPlayerController ijkPlayerController, String devId, long timestamp) {
        this.context = context;
        this.ijkPlayerController = ijkPlayerController;
        this.devId = devId;
        this.timestamp = timestamp;
    }

    /**
     * 获取要保存的图片的 ContentValues
     */
    private ContentValues getImageContentValues(long timestamp) {
        // For example, timestamp 1700000000000 gives the file name "1700000000000.jpg".
        String fileName = timestamp + ".jpg";

        String mediaDCIMPath = FileUtil.getDCIMPath(devId);
        String albumPath = FileUtil.getAlbumPath(devId);
        // The album folder is created if it is missing, because its path plus the file name
        // becomes the returned imagePath.
        File file = new File(albumPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        imagePath = albumPath + File.separator + fileName;
        // RELATIVE_PATH places the row under the device's DCIM folder, and IS_PENDING 1 keeps it
        // hidden from other apps until the bytes are written.
        ContentValues values = new ContentValues();
        // 存储图片的路径
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, mediaDCIMPath);
        // 图片名称
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        // 图片类型
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/*");
        // 正在写入中
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

        return values;
    }

    /**
     * 保存图片到相册
     *
     * @param bitmap 图片
     */
    private String saveBitmapToAlbum(Bitmap bitmap) {

        // The RELATIVE_PATH and IS_PENDING columns used by the MediaStore path only exist from
        // Android Q on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveBitmapToAlbumBeforeQ(bitmap);
        } else {
            return saveBitmapToAlbumAfterQ(bitmap);
        }
    }

    /**
     * Android Q及以上版本将图片保存到公共目录上
     */
    private String saveBitmapToAlbumAfterQ(Bitmap bitmap) {
        Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues contentValues;
        if (timestamp == 0) {
            contentValues = getImageContentValues(System.currentTimeMillis());
        } else {
            contentValues = getImageContentValues(timestamp);
        }
        // 获取生成图片的uri
        Uri uri = context.getContentResolver().insert(insertUri, contentValues);
        // 判断Uri是否有效
        if (!FileUtil.isValidImageUri(uri)) {
            return "";
        }
        // 指定如何解析处理图片输出流
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            // 指定文件输出压缩格式为JPEG; a failed compress removes the entry as a failed write does
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                throw new IOException("saveBitmapToAlbumAfterQ: compress failed");
            }
            // 将图片写入相册
            contentValues.clear();
            contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
            context.getContentResolver().update(uri, contentValues, null, null);
        } catch (Exception e) {
            // Any failure while opening, compressing or updating removes the pending row, so no
            // empty entry stays in the gallery.
            context.getContentResolver().delete(uri, null, null);
            e.printStackTrace();
            return "";
        }
        // The result is the album file path built earlier, not the content Uri.
        return imagePath;
    }

    /**
     * Android Q以下版本
     */
    private String saveBitmapToAlbumBeforeQ(Bitmap bitmap) {
        boolean saveSuccessfully = false;
        File file;
        String destFilePath;
        // The pre-Q path is BASE_PATH plus the device's DCIM path, a separator and "<time>.jpg".
        if (timestamp == 0) {
            destFilePath = FileUtil.BASE_PATH + FileUtil.getDCIMPath(devId) + File.separator + System.currentTimeMillis() + ".jpg";
        } else {
            destFilePath = FileUtil.BASE_PATH + FileUtil.getDCIMPath(devId) + File.separator + timestamp + ".jpg";
        }
        Log.d(TAG, "saveBitmapToAlbumBeforeQ: destFilePath = " + destFilePath);
        file = new File(destFilePath);
        // If the file cannot be created the save stops here with "".
        if (!FileUtil.createNewFile(file)) {
            return "";
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            saveSuccessfully = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 更新到系统相册中
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()},
                new String[]{"image/*"},
                (path, uri) -> {
                    Log.d(TAG, "saveBitmapToAlbumBeforeQ: saveImgToAlbum: path = " + path + ", uri = " + uri);
        });

        if (saveSuccessfully) {
            return file.getAbsolutePath();
        }
        return "";
    }

    /**
     * The recycled check lets this run on an already recycled bitmap, and nulling the field makes
     * repeated calls do nothing.
     */
    public void clearBitmap() {
        Log.d(TAG, "clearBitmap");
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    public Bitmap getBitmap() {
        // Each call takes a fresh frame from the player and does not store it in the bitmap field.
        return ijkPlayerController.getBitmapFromTexture();
    }

    /**
     * 保存图片到相册
     * @param bitmap 图片
     */
    public String savePic(Bitmap bitmap) {
        Log.d(TAG, "savePic: bitmap = " + bitmap);
        String imgPath;
        // A null bitmap gives "" without touching storage.
        if (bitmap != null) {
            imgPath = this.saveBitmapToAlbum(bitmap);
        } else {
            imgPath = "";
        }
        return imgPath;
    }

    /**
     * 保存图片到指定目录
     * @param bitmap 图片
     * @param path 指定的保存目录
     * @param fileName 文件名
     */
    public String savePicToPath(Bitmap bitmap, String path, String fileName) {
        Log.d(TAG, "savePicToPath: bitmap = " + bitmap + ", path = " + path + ", fileName = " + fileName);
        String imgPath = "";
        if (bitmap != null) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The leading separator still resolves inside the directory, so path "/a" and fileName
            // "x" give "/a/x.jpg".
            File picFile = new File(file, File.separator + fileName + ".jpg");
            boolean saveSuccessfully = false;
            try {
                // An existing file is not recreated; the FileOutputStream below overwrites its
                // contents.
                if (!picFile.exists()) {
                    if (picFile.getParentFile() != null) {
                        picFile.getParentFile().mkdirs();
                    }
                    picFile.createNewFile();
                }
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(picFile))) {
                    saveSuccessfully = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException or a failed compress leaves saveSuccessfully false, so the method
            // returns "".
            if (saveSuccessfully) {
                imgPath = picFile.getAbsolutePath();
            }
        }
        return imgPath;

    }
}
