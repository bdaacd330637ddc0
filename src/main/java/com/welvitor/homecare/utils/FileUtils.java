/*
 * True only for a non-empty path that names an existing regular file, not a directory.
 */
package com.welvitor.homecare.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {
    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
