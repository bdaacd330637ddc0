/*
 * Deletes, lists and shares media files kept in DCIM/smartHome sub-folders for the React Native
 * bridge. On Android Q and later, deleteLocalFiles asks the media scanner for each file's
 * MediaStore URI and deletes through the ContentResolver in the scan callback. When the system
 * demands user consent, it launches the consent screen and finishes the delete in
 * deleteLocalFilesEventListener. A fresh CountDownLatch per file makes the loop wait until the
 * callback or the listener is done, and deleteUri carries the URI between them. The list methods
 * query MediaStore by path prefix, newest first, and the share methods send FileProvider URIs
 * through a chooser.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.com.talletia.rn.bridge.rnutils.sl.local.LocalMediaBean;
import cn.com.talletia.rn.bridge.rnview.sl.CameraConstant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactContext;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LocalFileManagerUtil {
    private static final String TAG = "LocalFileManagerUtil";

    /**
     * Type codes stored in LocalMediaBean and read back from the "type" field of share requests.
     */
    private static final int LOCAL_TYPE_PIC = 0;
    private static final int LOCAL_TYPE_VIDEO = 1;

    /**
     * Request code of the consent screen; the listener ignores results carrying any other code.
     */
    private static final int DELETE_LOCAL_FILE_CODE = 144202;

    /**
     * Written on the scan callback thread and read by the listener when the consent result
     * arrives, hence volatile; it holds the URI of the file currently being deleted.
     */
    private volatile Uri deleteUri;
    /**
     * Replaced for each file on Q and later. Every path through deleteFileWithResolver counts it
     * down, except the one that starts the consent screen, where the listener does it instead.
     */
    private volatile CountDownLatch latch;
    /**
     * Only set by the one-argument constructor. When it is null, the listener skips the delete
     * after consent, and the list queries throw inside their try, so they return empty lists.
     */
    private Context context;

    public LocalFileManagerUtil() {

    }

    public LocalFileManagerUtil(Context context) {
        this.context = context;
    }

    private final ActivityEventListener deleteLocalFilesEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == DELETE_LOCAL_FILE_CODE) {
                // A declined consent (any result other than RESULT_OK) deletes nothing but still
                // releases the latch, so deleteLocalFiles moves on to the next path.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "deleteLocalFilesEventListener: ok");
                    if (context != null) {
                        // Repeats the resolver delete for the URI saved by deleteFileWithResolver,
                        // now that the user granted access.
                        context.getContentResolver().delete(deleteUri, null, null);
                    }
                }
                if (latch != null) {
                    latch.countDown();
                }
            }
        }
    };


    /**
     * 获取文件Uri
     */
    private Uri getFileUri(Activity activity, String url) {
        File file = new File(url);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    private boolean isPathValid(String path, String realPath) {
        // The LIKE query treats "_" and "%" in the folder path as wildcards, so this string check
        // keeps only rows whose path really starts with the absolute album path, e.g. BASE_PATH +
        // "DCIM/smartHome/cam1".
        boolean isValid = !TextUtils.isEmpty(path) && !TextUtils.isEmpty(realPath) && realPath.startsWith(FileUtil.getAlbumPath(path));
        Log.d(TAG, "isPathValid: path = " + realPath + ", isValid = " + isValid);
        return isValid;
    }

    private void deleteFileWithResolver(ContentResolver contentResolver, String path, File file, Context context,
                                        Activity activity, String url, Uri uri) {
        // 获取指定文件的uri
        deleteUri = uri;
        // Runs on the scanner's callback thread. A resolver delete that removes at least one row
        // counts as done; otherwise an existing file is deleted directly and its path rescanned so
        // the gallery drops the entry.
        try {
            // 直接删除; a path the scanner could not index (null uri) is deleted as a file below
            int rows = deleteUri == null ? 0 : contentResolver.delete(deleteUri, null, null);
            Log.d(TAG, "deleteLocalFiles: rowsDeleted = " + rows);
            if (rows > 0) {
                Log.d(TAG, "deleteLocalFiles: " + path + " is deleted");
            } else if (file.exists()){
                boolean isDeleted = file.delete();
                Log.d(TAG, "deleteLocalFiles: isDeleted = " + isDeleted);
                if (isDeleted) {
                    Log.d(TAG, "deleteLocalFiles: " + path + " is deleted");
                    // 图库刷新
                    MediaScannerConnection.scanFile(context, new String[]{path}, null,
                            (scannedPath, scannedUri) -> Log.d(TAG, "deleteLocalFiles: photo album has been refreshed"));
                }
            }
            // Releases deleteLocalFiles for the next path once the direct delete or the file
            // fallback has run, whether it succeeded or not.
            latch.countDown();
        } catch (SecurityException e) {
            // On Q and later, deleting media owned by another app throws
            // RecoverableSecurityException. Its action intent shows the system consent screen, and
            // the result comes back to deleteLocalFilesEventListener with DELETE_LOCAL_FILE_CODE.
            if (e instanceof RecoverableSecurityException) {
                Log.d(TAG, "deleteLocalFiles: deleting " + path + " requires a quest");
                RecoverableSecurityException exception = (RecoverableSecurityException) e;
                try {
                    // ActivityResult 回调 待进一步封装
                    IntentSender sender = exception.getUserAction().getActionIntent().getIntentSender();
                    // Without an activity the consent screen cannot be shown, so the latch is
                    // released and the file stays.
                    if (activity != null) {
                        ActivityCompat.startIntentSenderForResult(activity, sender, DELETE_LOCAL_FILE_CODE, null,
                                0, 0, 0, null);
                    } else {
                        latch.countDown();
                    }
                } catch (IntentSender.SendIntentException ex) {
                    ex.printStackTrace();
                    latch.countDown();
                }
            } else {
                // Any other security error leaves the file in place and releases the latch.
                e.printStackTrace();
                latch.countDown();
            }
        }
    }

    public void deleteLocalFiles(ReactContext reactContext, String paths, Activity activity) {
        if (null == reactContext) {
            return;
        }
        // The listener is registered only on versions where consent can be required, and it is
        // removed again after the loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            reactContext.addActivityEventListener(deleteLocalFilesEventListener);
        }
        Context context = reactContext.getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        // Paths are comma separated, e.g. "/a/1.jpg,/a/2.mp4" gives two entries. An empty string
        // gives one empty path, which fails the exists check and is skipped.
        String[] pathArray = paths.split(",");
        for (String path : pathArray) {
            File file = new File(path);
            // A missing file is skipped entirely, including the cover-cache cleanup below.
            if (!file.exists()) {
                Log.d(TAG, "deleteLocalFiles: " + path + " is not exists");
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The scan callback, and possibly the consent listener, run outside this thread.
                // await blocks until one of them counts down, so files are handled one at a time
                // and deleteUri never serves two files at once.
                latch = new CountDownLatch(1);
                // 媒体库扫描回调
                MediaScannerConnection.OnScanCompletedListener onScanCompletedListener =
                        (scannedPath, uri) -> deleteFileWithResolver(contentResolver, path, file, context, activity,
                                scannedPath, uri);
                MediaScannerConnection.scanFile(context, new String[]{path}, null,
                        onScanCompletedListener);
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the loop continues with the next path.
                    e.printStackTrace();
                }
            } else {
                // Before Q the file is deleted directly, and the path is rescanned so the gallery
                // drops its entry.
                if (file.delete()) {
                    Log.d(TAG, "deleteLocalFiles: " + path + " is deleted");
                    // 图库刷新
                    MediaScannerConnection.scanFile(context, new String[]{path}, null,
                            (scannedPath, uri) -> Log.d(TAG, "deleteLocalFiles: photo album has been refreshed"));
                }
            }
            // 清除VideoCoverCache资源
            if (!FileUtil.isImageFile(path)) {
                // Any path whose extension does not map to an image type is treated as a video.
                // Its cached cover under the "local" key is removed whether or not the delete
                // succeeded.
                VideoCoverLoadUtil videoCoverLoadUtil = VideoCoverLoadUtil.getInstance(context);
                if (null != videoCoverLoadUtil) {
                    videoCoverLoadUtil.getManager().deleteCover(context, "local", path);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            reactContext.removeActivityEventListener(deleteLocalFilesEventListener);
        }
    }

    @SuppressLint("Range")
    public List<LocalMediaBean> getLocalPictures(String path) {
        // E.g. path "cam1" gives "DCIM/smartHome/cam1/". Prefixed with CameraConstant.BASE_PATH,
        // this is the folder whose existence is checked and the prefix matched against the DATA
        // column.
        String realPath = FileUtil.getDCIMPath(path) + File.separator;
        Log.d(TAG, "getLocalPictures: path = " + realPath);
        List<LocalMediaBean> localMediaBeanList = new ArrayList<>();
        String picPath = CameraConstant.BASE_PATH + realPath;
        File picDir = new File(picPath);
        // A missing folder returns an empty list without querying.
        if (!picDir.exists()) {
            Log.d(TAG, "getLocalPictures: file not exists");
            return localMediaBeanList;
        }

        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DATE_MODIFIED
        };
        // Matches every row whose DATA path starts with the folder, sub-folders included, with the
        // latest modification first.
        String selection = MediaStore.Images.Media.DATA + " like ?";
        String[] selectionArgs = new String[]{picPath + "%"};
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder)) {
            if (null != cursor) {
                Log.d(TAG,"the num of pics = " + cursor.getCount());
                while (cursor.moveToNext()) {
                    // projection[1] is the DATA column, the absolute file path.
                    String picPathFromCursor = cursor.getString(cursor.getColumnIndex(projection[1]));
                    // 匹配文件是否存在
                    if (isPathValid(path, picPathFromCursor) && new File(picPathFromCursor).exists()) {
                        // _ID is read as an int and stored as the bean's index; size is in bytes
                        // and DATE_MODIFIED in seconds, as MediaStore reports them.
                        int index = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        long picSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                        long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));

                        Log.d(TAG, "=============================== getLocalPictures start ===============================");
                        Log.d(TAG, "getLocalPictures: index = " + index);
                        Log.d(TAG, "getLocalPictures: picSize = " + picSize);
                        Log.d(TAG, "getLocalPictures: time = " + time);
                        Log.d(TAG, "getLocalPictures: picPath = " + picPathFromCursor);
                        Log.d(TAG, "================================ getLocalPictures end ================================");
                        LocalMediaBean localPicture = new LocalMediaBean();
                        localPicture.setType(LOCAL_TYPE_PIC);
                        localPicture.setIndex(index);
                        localPicture.setSize(picSize);
                        localPicture.setTime(time);
                        localPicture.setPath(picPathFromCursor);
                        localMediaBeanList.add(localPicture);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while querying or reading ends the scan, and the rows already added are
            // still returned.
            e.printStackTrace();
        }
        return localMediaBeanList;
    }

    @SuppressLint("Range")
    public List<LocalMediaBean> getLocalVideos(String path) {
        // Builds the folder path and LIKE prefix the same way as getLocalPictures, but against the
        // video table.
        String realPath = FileUtil.getDCIMPath(path) + File.separator;
        Log.d(TAG, "getLocalVideos: path = " + realPath);
        List<LocalMediaBean> localMediaBeanList = new ArrayList<>();
        String videoPath = CameraConstant.BASE_PATH + realPath;
        File videoDir = new File(videoPath);
        if (!videoDir.exists()) {
            Log.d(TAG, "getLocalVideos: file not exists");
            return localMediaBeanList;
        }

        String[] projection = new String[]{
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.Thumbnails.DATA,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DATE_MODIFIED
        };
        String selection = MediaStore.Video.Media.DATA + " like ?";
        String[] selectionArgs = new String[]{videoPath + "%"};
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc";
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder)) {
            if (null != cursor) {
                Log.d(TAG,"the num of videos = " + cursor.getCount());
                while (cursor.moveToNext()) {
                    String videoPathFromCursor = cursor.getString(cursor.getColumnIndex(projection[1]));
                    // 匹配文件是否存在
                    if (isPathValid(path, videoPathFromCursor) && new File(videoPathFromCursor).exists()) {
                        String thumbnailPath = cursor.getString(cursor.getColumnIndex(projection[1]));
                        int index = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                        long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                        long videoSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                        // Rows reporting a size of 0 are left out of the list.
                        if (videoSize == 0) {
                            continue;
                        }
                        long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED));

                        Log.d(TAG, "=============================== getLocalVideos start ===============================");
                        Log.d(TAG, "getLocalVideos: index = " + index);
                        Log.d(TAG, "getLocalVideos: duration = " + duration);
                        Log.d(TAG, "getLocalVideos: videoSize = " + videoSize);
                        Log.d(TAG, "getLocalVideos: time = " + time);
                        Log.d(TAG, "getLocalVideos: videoPath = " + videoPathFromCursor);
                        Log.d(TAG, "getLocalVideos: thumbnailPath = " + thumbnailPath);
                        Log.d(TAG, "================================ getLocalVideos end ================================");
                        LocalMediaBean localVideo = new LocalMediaBean();
                        localVideo.setType(LOCAL_TYPE_VIDEO);
                        localVideo.setIndex(index);
                        localVideo.setDuration(duration);
                        localVideo.setSize(videoSize);
                        localVideo.setTime(time);
                        localVideo.setPath(videoPathFromCursor);
                        localVideo.setSurfacePath(thumbnailPath);
                        localMediaBeanList.add(localVideo);
                    }
                }
            }
        } catch (Exception e) {
            // As with pictures, a failure ends the scan and the videos collected so far are
            // returned.
            e.printStackTrace();
        }
        return localMediaBeanList;
    }

    /**
     * 多文件分享
     */
    public void shareMultipleFiles(Activity activity, JSONArray shareUrls) {
        Log.d(TAG, "shareMultipleFiles");
        Intent shareIntent;
        Uri imageUri;
        ArrayList<Uri> uriList = new ArrayList<>();
        // Each entry needs a "url" file path and a "type". Only the picture and video types are
        // kept; entries of any other type are dropped.
        for (int i = 0; i < shareUrls.size(); i++) {
            JSONObject shareObject = shareUrls.getJSONObject(i);
            imageUri = getFileUri(activity, shareObject.getString("url"));
            if (null != imageUri) {
                int type  = shareObject.getIntValue("type");
                if (type == LOCAL_TYPE_PIC) {
                    uriList.add(imageUri);
                } else if (type == LOCAL_TYPE_VIDEO) {
                    uriList.add(imageUri);
                }
            }
        }
        if (!uriList.isEmpty()) {
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            shareIntent.setType("*/*");
            activity.startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }

    /**
     * 单文件分享
     */
    public void shareSingleFile(Activity activity, JSONObject shareUrl) {
        Log.d(TAG, "shareSingleFile");
        Uri imageUri = getFileUri(activity, shareUrl.getString("url"));
        if (null != imageUri) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType(shareUrl.getIntValue("type") == LOCAL_TYPE_PIC ? "image/*" : "video/*");
            activity.startActivity(Intent.createChooser(shareIntent, "Share"));
        }
    }
}
