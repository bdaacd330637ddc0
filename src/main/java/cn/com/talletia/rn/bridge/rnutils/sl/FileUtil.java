/*
 * Builds paths under the shared DCIM/smartHome folder and copies recorded videos into it, deleting
 * the source only after a complete copy. On Android Q and later, moveVideoToAlbumAfterQ inserts a
 * MediaStore video row described by getVideoContentValues and streams the file into it. Before Q,
 * moveVideoToAlbumBeforeQ creates the target with createNewFile, copies into it and asks the media
 * scanner to index the result. The move methods and isImageFile are synchronized on the class, so
 * at most one of them runs at a time.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Absolute external storage root with a trailing separator, read once when the class loads;
     * DCIM_PATH is appended to it to get absolute album paths.
     */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    /**
     * Relative to the storage root, e.g. "DCIM/smartHome/". getDCIMPath and RELATIVE_PATH use it
     * alone; getVideoOriginPath prefixes BASE_PATH.
     */
    public static final String DCIM_PATH = Environment.DIRECTORY_DCIM  + File.separator + "smartHome" + File.separator;

    public static boolean createNewFile(String path) {
        File file = new File(path);
        return createNewFile(file);
    }

    /**
     * Returns true only when this call created the file, so an existing file gives false. Missing
     * parent folders are created first; a path with no parent, such as a bare relative name, makes
     * requireNonNull throw.
     */
    public static boolean createNewFile(File file) {
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            Objects.requireNonNull(parentFile);
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                Log.d(TAG, "createNewFile: failed to create directory = " + parentFile);
                return false;
            }
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Absolute album folder for a sub-folder name, e.g. "cam1" gives BASE_PATH +
     * "DCIM/smartHome/cam1", with no trailing separator.
     */
    public static String getAlbumPath(String path) {
        String albumPath = getVideoOriginPath(path);
        Log.d(TAG, "albumPath = " + albumPath);
        return albumPath;
    }

    public static String getCachePath(Context context) {
        String cachePath = context.getCacheDir().toString();
        Log.d(TAG, "cachePath = " + cachePath);
        return cachePath;
    }

    public static String getCoverCachePath(Context context) {
        String coverCachePath = context.getCacheDir().toString() + File.separator + "cover";
        Log.d(TAG, "coverCachePath = " + coverCachePath);
        return coverCachePath;
    }

    /**
     * Same sub-folder relative to the storage root, e.g. "cam1" gives "DCIM/smartHome/cam1".
     */
    public static String getDCIMPath(String path) {
        String DCIMPath = DCIM_PATH + path;
        Log.d(TAG, "DCIMPath = " + DCIMPath);
        return DCIMPath;
    }

    private static ContentValues getVideoContentValues(String path, String videoName) {
        String DCIMPath = DCIM_PATH + path;
        // Creates the album folder on disk when it is missing, before the row is described.
        File file = new File(BASE_PATH + DCIMPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d(TAG, "getVideoContentValues: videoName = " + videoName + ", path = " + DCIMPath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, videoName);
        // RELATIVE_PATH places the new row in DCIM/smartHome/<path> on the primary volume; the
        // MIME type is always video/mp4, whatever the source file holds.
        values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, DCIMPath);
        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        return values;
    }

    private static String getVideoOriginPath(String path) {
        return BASE_PATH + DCIM_PATH + path;
    }

    /**
     * Decides by extension only: the extension is lower-cased to match the MIME map, and the file
     * counts as an image when its mapped type starts with "image/". No extension or an unknown one
     * gives false; e.g. "photo.JPG" is an image and "clip.MP4" is not.
     */
    public synchronized static boolean isImageFile(String url) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        if ((fileExtension == null) || fileExtension.isEmpty()) {
            return false;
        }
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        if (contentType != null) {
            return contentType.startsWith("image/");
        } else {
            return false;
        }
    }

    public static boolean isValidImageUri(Uri uri) {
        boolean isValid = uri != null && uri.toString().startsWith("content://media") && uri.toString().contains("/images/media");
        Log.d(TAG, "isValidImageUri: uri = " + uri + ", isValid = " + isValid);
        return isValid;
    }

    public static boolean isValidVideoUri(Uri uri) {
        boolean isValid = uri !=null && uri.toString().startsWith("content://media") && uri.toString().contains("/video/media");
        Log.d(TAG, "isValidVideoUri: uri = " + uri + ", isValid = " + isValid);
        return isValid;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public synchronized static boolean moveVideoToAlbumAfterQ(Context context, String path, String videoName, File videoFile) {
        Log.d(TAG,"moveVideoToAlbumAfterQ");
        ContentValues values = getVideoContentValues(path, videoName);
        ContentResolver resolver = context.getContentResolver();
        boolean moved = false;
        // insert returns the new row's URI, or null on failure; isValidVideoUri rejects null, so
        // then nothing is copied and false is returned with the source untouched.
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (isValidVideoUri(uri) && videoFile.exists()) {
            try (OutputStream outputStream = resolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(videoFile)) {
                // openOutputStream can return null. Then nothing is written and the move fails.
                if (outputStream != null) {
                    int len;
                    // Copies in 1 MiB chunks; read returns -1 at end of file, which ends the loop.
                    byte[] bytes = new byte[1024 * 1024];
                    while ((len = inputStream.read(bytes)) > 0) {
                        outputStream.write(bytes, 0, len);
                    }
                    moved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                moved = false;
            } finally {
                // This is a move: the source is removed only once the copy completed. A failed
                // copy keeps the source and removes its empty or partial album entry.
                if (moved) {
                    videoFile.delete();
                } else {
                    resolver.delete(uri, null, null);
                }
            }
        }
        return moved;
    }

    public synchronized static boolean moveVideoToAlbumBeforeQ(Context context, String path, String videoName, File sourceVideoFile) {
        Log.d(TAG, "moveVideoToAlbumBeforeQ");
        // E.g. path "cam1" and name "v.mp4" give BASE_PATH + "DCIM/smartHome/cam1/v.mp4".
        String videoPath = getAlbumPath(path) + File.separator + videoName;
        Log.d(TAG, "moveVideoToAlbumBeforeQ: videoPath = " + videoPath);
        boolean moved = false;
        // createNewFile returns false when the target already exists, so an existing album file is
        // left as it is and false is returned. Once a copy is attempted, the finally block also
        // asks the media scanner to index the final path, whether the copy kept or removed it.
        if (createNewFile(videoPath) && sourceVideoFile.exists()) {
            try (FileOutputStream outputStream = new FileOutputStream(videoPath);
                 FileInputStream inputStream = new FileInputStream(sourceVideoFile)) {
                int len;
                byte[] bytes = new byte[1024 * 1024];
                while ((len = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, len);
                }
                moved = true;
            } catch (IOException e) {
                e.printStackTrace();
                moved = false;
            } finally {
                // The source is removed only once the copy completed, a truncated copy instead.
                if (moved) {
                    sourceVideoFile.delete();
                } else {
                    new File(videoPath).delete();
                }
                // 图库刷新
                MediaScannerConnection.scanFile(context, new String[]{videoPath}, null,
                        (scannedPath, uri) -> Log.d(TAG, "moveVideoToAlbumBeforeQ: photo album has been refreshed"));
            }
        }
        return moved;
    }
}
