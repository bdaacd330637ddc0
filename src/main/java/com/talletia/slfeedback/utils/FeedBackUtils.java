/*
 * Collects the static helpers the feedback flow uses around attachments and submission. They
 * resolve a picked media URI or a log path into a FileStruct, launch the gallery picker, delete
 * log and zip files, and format timestamps. They also probe installed packages, connectivity and a
 * vendor device id, and store the last phone number entered. getFileStruct turns a URI into a path
 * via getMediaFilePath and cleanPath, then reads name and size from disk. getFileLogStruct starts
 * from a path and builds a FileProvider URI. deleteLogFile and getFileLogStruct share
 * EXTERNAL_STORAGE_PATH as a prefix guard, and both phone-number methods share one preferences
 * file.
 */
package com.talletia.slfeedback.utils;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FileStruct;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * FeedBackUtils 工具类
 *
 */
public class FeedBackUtils {

    /**
     * This is the id that cancelNotification removes; a notification posted under any other id is
     * left in place.
     */
    public static final int FEEDBACK_NOTIFICATION_ID = 10027;

    public static final String TAG                                = "FeedBackUtils";

    /**
     * Read once, when the class loads. deleteLogFile and getFileLogStruct act only on paths that
     * begin with this string.
     */
    public static final String EXTERNAL_STORAGE_PATH              = Environment.getExternalStorageDirectory().getPath();

    /**
     * This is the preferences file name shared by getLastPhoneNum and setLastPhoneNum, which store
     * their value under LAST_PHONE_NUM_KEY.
     */
    public static final String PREFS_NAME                         = "feedback";

    public static final String LAST_PHONE_NUM_KEY                 = "last_phone_num";

    public static final  String CATEGORY                          = "category";

    public static final  String TOPICID                           = "topicId";

    // 反馈类型：问题
    public static final  String CATEGORY_QUESTION = "00";

    public static final  String ANNEXE                            = "annexe";

    public static final  String HASANNEXE                         = "has_annexe";

    /**
     * 判断应用是否安装
     *
     * @param context
     * @param pkgName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        PackageInfo pkgInfo = null;
        try {
            // Flag 0 requests no extra package details. A missing package throws
            // NameNotFoundException, which leaves pkgInfo null and makes the result false.
            pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "isAppInstalled App not installed");
        }
        return pkgInfo != null;
    }

    /**
     * 逐字符处理路径
     *
     * @param path
     * @return
     */
    public static String cleanPath(String path) {
        // The path must not be null, since it is dereferenced here. The output has the same
        // length, with each character mapped through passThroughChar.
        char[] chars = path.toCharArray();
        char[] cleanChars = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            cleanChars[i] = passThroughChar(chars[i]);
        }
        return new String(cleanChars);
    }

    /**
     * 原样返回字符
     *
     * @param c Character
     * @return 同一字符
     */
    public static char passThroughChar(char c) {
        // The character comes back unchanged, so cleanPath yields a string equal to its input.
        return c;
    }

    /**
     * getCategory
     *
     * @param category
     * @return category
     */
    public static int getCategory(String category) {
        // The comparison's result is not used, so every argument, null included, maps to
        // FeedBackDBContract.QUESTION_TYPE.
        CATEGORY_QUESTION.equals(category);
        return FeedBackDBContract.QUESTION_TYPE;
    }

    /**
     * getCategory
     *
     * @return category
     */
    public static String getCategory() {
        return CATEGORY_QUESTION;
    }

    /**
     * cancelNotification
     *
     * @param context
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case nothing is cancelled.
        if (notificationManager != null) {
            notificationManager.cancel(FEEDBACK_NOTIFICATION_ID);
        }
    }


    /**
     * 删除日志文件
     *
     * @param filepath
     */
    public static void deleteLogFile(String filepath) {
        // Null or empty paths and paths outside EXTERNAL_STORAGE_PATH are ignored. The return
        // value of delete is not checked, so a failed delete is silent.
        if (!TextUtils.isEmpty(filepath) && filepath.startsWith(EXTERNAL_STORAGE_PATH)) {
            File file = new File(filepath);
            if (file.exists()) {
                Log.d(TAG, "deleteLogFile exist path = " + filepath);
                file.delete();
            }
        }
    }

    /**
     * 删除压缩文件
     * 删除日志压缩文件。
     */
    public static void deleteZipFiles(String dirPath) {
        File directory = new File(dirPath);
        // Only regular files directly in this folder whose names end in lowercase .zip are
        // removed. Subfolders are not searched, and listFiles returns null when the folder cannot
        // be read.
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".zip")) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.d(TAG, "Deleted file: " + file.getName());
                        } else {
                            Log.e(TAG, "Failed to delete file: " + file.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * 格式化时间,format为（yyyy/M/d HH:mm）或（yyyy/M/d hh:mm a）
     *
     * @return 返回格式化的时间
     */
    public static String formatDate(long timestamp, boolean is24Hour) {
        //本地化语言
        Locale locale = Locale.getDefault();
        String timeData;
        if (is24Hour) {
            // Month and day are unpadded (M, d), and the default locale sets the am/pm text.
            // toUpperCase turns a lowercase marker into uppercase. The long is boxed and formatted
            // as epoch milliseconds.
            timeData = new SimpleDateFormat("yyyy/M/d HH:mm", locale).format(timestamp);
        } else {
            timeData = new SimpleDateFormat("yyyy/M/d hh:mm a", locale).format(timestamp);
        }
        return timeData.toUpperCase();
    }

    /**
     * 格式化时间,format为（yyyy/M/d hh:mm a）
     *
     * @return 返回格式化的时间
     */
    public static String formatDate(long timestamp) {
        //本地化语言
        Locale locale = Locale.getDefault();
        // Same as the 12-hour branch of the two-argument overload, always with an am/pm marker.
        String timeData = new SimpleDateFormat("yyyy/M/d hh:mm a", locale).format(timestamp);
        return timeData.toUpperCase();
    }

    /**
     * 格式化时间,format为（yyyy/M/d HH:mm:ss）
     *
     * @param time the field time as a long
     * @return 返回格式化的时间
     */
    public static String formatDateWithSeconds(long time) {
        //本地化语言
        Locale locale = Locale.getDefault();
        // The 24-hour clock with seconds, and the same unpadded month and day as formatDate.
        String timeData = new SimpleDateFormat("yyyy/M/d HH:mm:ss", locale).format(time);
        String formatDate = timeData.toUpperCase();
        Log.d("TIME" , "time=" + formatDate);
        return formatDate;
    }

    /**
     * Builds a FileStruct for an existing log file under external storage, or returns null when
     * the path is empty, outside that root, or missing. The stored path and size describe the file
     * on disk. The name swaps every .jpg in the file name for .zip, so a.jpg is reported as a.zip.
     * The URI comes from FeedBackUtil.FILE_PROVIDER and can throw if the file lies outside the
     * provider's configured paths.
     */
    public static FileStruct getFileLogStruct(Context context, String logPath) {
        if (TextUtils.isEmpty(logPath) || !logPath.startsWith(EXTERNAL_STORAGE_PATH)) {
            Log.d(TAG, "getFileLogStruct: null " + EXTERNAL_STORAGE_PATH + "logPath ? : " +logPath);
            return null;
        }
        Log.d(TAG, "=====Logs===== path = " + logPath);
        File file = new File(logPath);
        if (!file.exists()) {
            Log.d(TAG, "postLogFile file not exist, path = " + logPath);
            return null;
        }
        FileStruct fileStruct = new FileStruct();
        String targetFileName = file.getName().replace(".jpg", ".zip");
        fileStruct.setFilePath(logPath);
        fileStruct.setFileSize(file.length());
        fileStruct.setFileName(targetFileName);
        fileStruct.setFileUri(FileProvider.getUriForFile(
                context,
                FeedBackUtil.FILE_PROVIDER,
                file
        ));
        return fileStruct;
    }

    /**
     * Builds a FileStruct for a picked content URI. The URI and its string form are set first,
     * then the backing path is resolved. Null is returned if the path cannot be resolved, the file
     * is missing, or its name is empty; a partly filled struct is then dropped. Unlike
     * getFileLogStruct, the URI kept is the one passed in.
     */
    public static FileStruct getFileStruct(Context context, Uri uri) {
        FileStruct fileStruct = null;
        if (uri == null || context == null) {
            return null;
        }
        fileStruct = new FileStruct();
        fileStruct.setFileUri(uri);
        fileStruct.setUriStr(uri.toString());
        Log.d(TAG, "mh: uri" + uri + "uri.toString" + uri.toString());
        String filePath = getMediaFilePath(context, uri);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        filePath = cleanPath(filePath);
        Log.d(TAG, "mh : filePath = " + filePath + " ,cleanPath=" + filePath);
        fileStruct.setFilePath(filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            Log.d(TAG, "postFile file not exist, path = " + filePath);
            return null;
        }

        String fileName = file.getName();
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        fileStruct.setFileName(fileName);
        fileStruct.setFileSize(file.length());

        return fileStruct;
    }

    /**
     * 获取上次输入的手机号码
     */
    public static String getLastPhoneNum() {
        // The application context comes from BaseApp, so this works without a caller context. An
        // empty string means no number has been saved yet.
        SharedPreferences sharedPreferences = BaseApp.Companion.getBaseAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            return sharedPreferences.getString(LAST_PHONE_NUM_KEY, "");
        }
        return "";
    }

    /**
     * 获取文件路径
     *
     * @param context   用户的上下文
     * @param uri       封装后的图片的URI地址
     * @return 返回真实的图片地址
     */
    public static String getMediaFilePath(Context context, Uri uri) {
        Log.i(TAG, "getMediaFilePath = " + uri);
        if (uri != null) {
            String mediaFilePath = null;
            // Only the MediaStore DATA column is requested, so the single column read below is
            // index 0.
            String[] proj = { MediaStore.Images.Media.DATA };
            ContentResolver resolver = context.getContentResolver();

            // try-with-resources closes the cursor on every path. Any query error, such as a
            // provider that lacks the column, is caught and yields null.
            try (Cursor cursor = resolver.query(uri, proj, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row counts, and the column value itself may be null.
                    mediaFilePath = cursor.getString(0);
                    Log.i(TAG, "mediaFilePath = " + mediaFilePath);
                    return mediaFilePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取UDID
     *
     * @param ctx 用户的上下文
     * @return 返回UDID
     */
    public static String getUDID(Context ctx) {
        try {
            // The class is looked up by name at runtime. On devices without it,
            // ClassNotFoundException is caught below and the method returns null.
            Class<?> cls = Class.forName("android.app.ZteDeviceIdentifyManager");
            Constructor<?> mConstructor = cls.getDeclaredConstructor(Context.class);
            if (mConstructor == null) {
                Log.i(TAG, "null constructor");
                return null;
            }
            // Lets a constructor that is not public be invoked.
            mConstructor.setAccessible(true);
            Object deviceIdentifyManager = mConstructor.newInstance(ctx);
            Method getUDID = cls.getMethod("getUDID");

            if ((getUDID != null) && (deviceIdentifyManager != null)) {
                return (String) getUDID.invoke(deviceIdentifyManager);
            }
        } catch (Exception e) {
            Log.e(TAG, "get UDID fail, e=" + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取视频的缩略图
     * 通过ThumbnailUtils创建MICRO_KIND大小的视频缩略图。
     *
     * @param videoPath 视频的路径
     * @return 视频缩略图
     */
    public static Bitmap getVideoThumbnail(String videoPath, Context context) {
        Log.d(TAG, "getVideoThumbnail: path = " + videoPath);
        // Null is returned for a null path and for a missing file. ThumbnailUtils also returns
        // null when it cannot decode the video.
        if (videoPath == null) {
            Log.e(TAG, "getVideoThumbnail: path is null");
            return null;
        }
        Bitmap bitmap = null;
        File file = new File(videoPath);
        Log.d(TAG, "hasPermission:  " + file.exists());
        if (file.exists()) {
            // MICRO_KIND asks for the smallest thumbnail kind.
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        return bitmap;
    }

    /**
     * 检查应用是否安装
     *
     * @param context 用户的上下文
     * @param packageName 包名
     * @return 返回是否安装
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageInfo info = null;
        try {
            // Same lookup as isPackageInstalled, written with an explicit null check.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "isAppInstalled App not installed");
        }
        if (info == null) {
            return false;
        }
        return true;
    }

    /**
     * 判断文件是否为图片
     *
     * @param path 图片路径
     * @return 判断是否图片
     */
    public static boolean isImage(String path) {
        Log.d(TAG, "isImage: path = " + path);
        if (path == null) {
            Log.e(TAG, "isImage: path is null");
            return false;
        }
        boolean isPic = false;
        // Lowercasing with Locale.US keeps the mapping independent of the device language, so
        // IMG.JPG becomes img.jpg and matches .jpg. Only the extension is tested, not the file
        // content.
        String lowerCase = path.toLowerCase(Locale.US);
        Log.d(TAG, "isImage: " + lowerCase);
        String[] suffix =
                {
                        ".png", ".jpg", ".bmp", ".wbmp", ".gif", ".jpeg", ".heic", ".webp"
                };
        for (int i = 0; i < suffix.length; i++) {
            if (lowerCase.endsWith(suffix[i])) {
                isPic = true;
                break;
            }
        }
        return isPic;
    }

    /**
     * 判断是否有网络
     *
     * @param context 用户的上下文
     * @return 返回是否连接网络
     */
    public static boolean isNetConnection(Context context) {
        boolean isConnection = false;
        if (context == null) {
            return isConnection;
        }
        // Same rule as FeedBackUtil.isNetConnection: an active network that reports both connected
        // and the CONNECTED state.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected() &&
                    activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                isConnection = true;
            }
        }
        return isConnection;
    }

    /**
     * 打开相册
     *
     * @param context     用户的上下文
     * @param maxCount    照片最大选择数量
     */
    public static void selectMultiMediaFiles(Fragment fragment, Context context, int maxCount, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Four MIME types are joined in one type string. The pick count and the file-size flag are
        // custom extras, which take effect only in a picker that reads them.
        intent.setType("image/jpeg;image/png;video/mp4;video/3gp");
        Bundle bundle = new Bundle();
        bundle.putInt("PICK_COUNT", maxCount);
        //选择视频时显示文件大小
        intent.putExtra("EXTRA_GET_FILE_SIZE", true);
        intent.putExtras(bundle);
        try {
            // The picker starts only when a fragment is given, and the result reaches that
            // fragment tagged with requestCode. If no activity can handle the intent, the
            // exception is caught and nothing opens.
            if (fragment != null) {
                Log.d(TAG, "selectMultiMediaFiles: " + requestCode);
                fragment.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存上次输入的手机号码
     */
    public static void setLastPhoneNum(String phoneNum) {
        SharedPreferences sharedPreferences = BaseApp.Companion.getBaseAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == sharedPreferences) {
            return;
        }
        // A null or empty number is not written, so the previously saved one is kept. apply
        // commits the write in the background.
        if (!TextUtils.isEmpty(phoneNum)) {
            sharedPreferences.edit().putString(LAST_PHONE_NUM_KEY, phoneNum).apply();
        }
    }

}
