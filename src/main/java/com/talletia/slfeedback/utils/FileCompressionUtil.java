/*
 * Packs the app's log folder into a timestamped zip archive inside that same folder, and deletes
 * such archives. compressLogDirectory opens the output file and hands its stream to zipDirectory,
 * which walks the folder recursively and stores each file under a path relative to the folder
 * root. Archives already in the folder are skipped while zipping, and deleteLogZipFiles removes
 * them from the top level.
 */
package com.talletia.slfeedback.utils;

import com.tencent.mars.xlog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileCompressionUtil {

    /**
     * The trailing slash is required, because the archive name and child folder names are appended
     * by plain string concatenation.
     */
    public static final String LOG_DIR_PATH = "/storage/emulated/0/Android/data/com.talletia.smarthome/files/.log/"; // 日志目录路径

    /**
     * sourceDirPath must end with "/" for the same concatenation reason. relativePath is the entry
     * prefix, empty at the root. Each file is copied in 1024-byte chunks.
     */
    public static void zipDirectory(String sourceDirPath, ZipOutputStream zipOutputStream, String relativePath) throws Exception {
        File sourceFolder = new File(sourceDirPath);
        File[] subFiles = sourceFolder.listFiles();

        byte[] buffer = new byte[1024];

        for (File subFile : subFiles) {
            // Archives are written into the log folder itself, so they (the one being written
            // included) are left out.
            if (subFile.isFile() && !subFile.getName().endsWith(".zip")) {
                FileInputStream fis = new FileInputStream(subFile);
                BufferedInputStream bis = new BufferedInputStream(fis);

                // For example, with relativePath "sub/" a file a.log is stored as "sub/a.log",
                // which keeps the folder layout inside the archive.
                ZipEntry zipEntry = new ZipEntry(relativePath + subFile.getName());
                zipOutputStream.putNextEntry(zipEntry);

                int bytesRead;
                while ((bytesRead = bis.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, bytesRead);
                }

                bis.close();
                fis.close();
            } else if (subFile.isDirectory()) {
                // The disk path and the entry prefix both grow by the folder name plus "/". Empty
                // folders add no entry.
                zipDirectory(sourceDirPath + subFile.getName() + "/", zipOutputStream, relativePath + subFile.getName() + "/");
            }
        }
    }

    /**
     * compressLogDirectory
     * @param tag
     * @return 返回压缩文件的绝对路径
     */
    public static String compressLogDirectory(String tag) {
        try {
            String currentTime;
            // The name has one-second resolution. Two calls within the same second produce the
            // same name, and FileOutputStream truncates the earlier archive.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date date = new Date();
            currentTime = dateFormat.format(date);
            Log.d(tag, "compressLogDirectory: currentTime" + currentTime);
            String zipFileName = "Log_" + currentTime + ".zip"; // 压缩文件名
            String zipFilePath = LOG_DIR_PATH + zipFileName; // 压缩文件路径
            File zipFile = new File(zipFilePath);
            FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            try {
                zipDirectory(LOG_DIR_PATH, zipOutputStream, "");
            } catch (Exception e) {
                // The file is closed and the broken archive removed before the failure is handled.
                zipOutputStream.close();
                zipFile.delete();
                throw e;
            }

            // Closing flushes the buffered output and writes the zip's central directory; the file
            // is not a valid archive until this runs.
            zipOutputStream.close();
            return zipFile.getAbsolutePath();
        } catch (Exception e) {
            // Any failure to open, write or close ends in a null return instead of a path.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除日志目录下的压缩文件
     */
    public final void deleteLogZipFiles() {
        // This is an instance method, unlike the others, so a caller needs an object. It removes
        // only top-level .zip files in LOG_DIR_PATH, not in subfolders.
        File directory = new File(LOG_DIR_PATH);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".zip")) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.d("FileDelete", "Deleted file: " + file.getName());
                        } else {
                            Log.e("FileDelete", "Failed to delete file: " + file.getName());
                        }
                    }
                }
            }
        }
    }
}
