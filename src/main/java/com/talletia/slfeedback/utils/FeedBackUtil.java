/*
 * Offers small static helpers for the feedback screens: readable byte-size strings, a file lookup
 * that yields null for missing paths, a 10,000,000-byte size limit check, and a classification of
 * the active network. getFileSize builds on getFile and returns -1 when nothing is found, and
 * formatFileSize maps any negative size to an empty string, so a missing file formats as blank
 * text. FILE_PROVIDER is the authority that FeedBackUtils passes to FileProvider when it turns a
 * log file into a content URI.
 */
package com.talletia.slfeedback.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.text.DecimalFormat;

/**
 * FeedBackUtil
 *
 */
public class FeedBackUtil {

    public static final String TAG = "FeedBackUtil";

    // 文件大小限制：10M
    public static final long FILE_SIZE_LIMIT = 10000000;

    /**
     * The pattern gives two fixed fraction digits and an optional integer part, so 0.5 prints as
     * .50 and 0 prints as .00.
     */
    public static final String DECIMAL_FORMAT_PATTERN = "#.00";

    public static final int NET_STATE_DISCONNET = 0;

    public static final int NET_STATE_WIFI = 1;

    public static final int NET_STATE_OTHER = 2;

    public static final String APPLICATION_ID = "com.welvitor.zlife.fttr";

    /**
     * This must match a FileProvider authority declared for the app, or FileProvider.getUriForFile
     * throws IllegalArgumentException.
     */
    public static final String FILE_PROVIDER = APPLICATION_ID + ".fileprovider";

    /**
     * file size format
     *
     * @param fileSize
     * @return
     */
    public static String formatFileSize(long fileSize) {
        if (fileSize < 0) {
            return "";
        }
        //限制保留2位小数
        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT_PATTERN);
        String fileSizeString = "";
        // Units are powers of 1000 and the boundaries are strict. For example, 2,500,000 gives
        // 2.50 MB, 1500 gives 1.50 KB, and exactly 1000 stays 1000.00 B.
        if (fileSize > 1000000) {
            fileSizeString = decimalFormat.format((double) fileSize / 1000000) + " MB";
        } else if (fileSize > 1000) {
            fileSizeString = decimalFormat.format((double) fileSize / 1000) + " KB";
        } else {
            fileSizeString = decimalFormat.format(fileSize) + " B";
        }
        return fileSizeString;
    }

    /**
     * get file by path
     * @param path
     * @return
     */
    public static File getFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // Null comes back both for an empty or null path and for a path that does not exist, so
        // callers cannot tell these cases apart.
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * get file size by path
     * @param path
     * @return
     */
    public static long getFileSize(String path) {
        File file = getFile(path);
        if (null != file) {
            Log.d(TAG, "getFileSize: " + file.length());
            // length() is read a second time after logging; a file that changes in between can
            // return a value different from the one logged.
            return file.length();
        }
        return -1;
    }

    /**
     * get net work status
     * @param context
     * @return
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager;

        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Both isConnected and the CONNECTED state must hold, so a network that is still
                // connecting counts as NET_STATE_DISCONNET.
                if (activeNetInfo != null && activeNetInfo.isConnected() &&
                        activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {

                    // The type name is matched ignoring case. Every other connected type, such as
                    // mobile data, falls to NET_STATE_OTHER.
                    if ("WIFI".equalsIgnoreCase(activeNetInfo.getTypeName())) {
                        return NET_STATE_WIFI;
                    }
                    return NET_STATE_OTHER;
                }
            }
        }
        return NET_STATE_DISCONNET;
    }

    /**
     * is net work connection
     * @param context
     * @return
     */
    public static boolean isNetConnection(Context context) {
        ConnectivityManager connectivityManager;
        // The checks are the same as in getNetworkState, collapsed to a boolean: true exactly when
        // that method would not return NET_STATE_DISCONNET.
        boolean isConnection = false;

        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected() &&
                        activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                    isConnection = true;
                }
            }
        }
        return isConnection;
    }

    /**
     * Check if the file size exceeds 10M
     * @param fileSize
     * @return
     */
    public static boolean fileSizeMore(long fileSize) {
        return fileSize > FILE_SIZE_LIMIT;//10M
    }

}
