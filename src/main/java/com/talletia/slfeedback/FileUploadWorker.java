/*
 * Uploads one feedback's files one by one, in list order, and records the progress in the
 * feedback's database row. doWork marks the row as uploading and sends each file through upload.
 * After each file it saves the percent of bytes done. It stops at the first failure and marks the
 * row failed. On success it stores the server names joined by commas and marks the row done.
 * Failures return Result.failure rather than retry.
 */
package com.talletia.slfeedback;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.details.common.FEEDBACK_LIB;
import com.talletia.slfeedback.details.common.FeedbackResponse;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FileNoUriStruct;
import com.talletia.slfeedback.utils.FeedBackUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the attachments and the log zip of one submitted feedback (input "topicId" and
 * "filesJson"), keeping the upload state (record_status 2 uploading, 1 done, 10 failed), the
 * progress in percent (data1) and the names the server returned (oss_filename) in its row.
 */
public class FileUploadWorker extends Worker {
    private static final String TAG = "FileUploadWorker";

    public FileUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String topicId = getInputData().getString("topicId");
        List<FileNoUriStruct> files = new Gson().fromJson(getInputData().getString("filesJson"),
                new TypeToken<List<FileNoUriStruct>>() { }.getType());
        // An empty topic id or missing file list fails without touching any row.
        if (TextUtils.isEmpty(topicId) || files == null) {
            return Result.failure();
        }
        // Progress is measured in bytes, not in file count, so a large file moves the bar more.
        long totalSize = 0;
        for (FileNoUriStruct file : files) {
            totalSize += file.getFileSize();
        }
        updateRow(context, topicId, FeedBackDBContract.STATUS_SUBMITTING, 0);
        List<String> ossFileNames = new ArrayList<>();
        long sent = 0;
        for (FileNoUriStruct file : files) {
            String ossFileName = upload(context, topicId, file);
            if (ossFileName == null) {
                // The percent saved is the bytes that arrived before the failing file. With sizes
                // 300 and 700, a failure on the second gives 300*100/1000 = 30. Multiplying before
                // dividing keeps the integer from rounding down to 0.
                updateRow(context, topicId, FeedBackDBContract.STATUS_FAILURE, totalSize == 0 ? 0 : (int) (sent * 100 / totalSize));
                return Result.failure();
            }
            ossFileNames.add(ossFileName);
            sent += file.getFileSize();
            // When totalSize is 0, each sent file counts as 100, which avoids a division by zero.
            updateRow(context, topicId, FeedBackDBContract.STATUS_SUBMITTING, totalSize == 0 ? 100 : (int) (sent * 100 / totalSize));
            // A log file is deleted only after its upload has succeeded, so a failed upload leaves
            // it on disk.
            if (file.isLog()) {
                FeedBackUtils.deleteLogFile(file.getFilePath());
            }
        }
        // The names are saved before the done status, so a row marked done already has them. An
        // empty list saves an empty string and still ends as done.
        FeedBackDataRepo.updateFeedbackOssFiles(context, topicId, TextUtils.join(",", ossFileNames));
        updateRow(context, topicId, FeedBackDBContract.STATUS_SUBMITED, 100);
        return Result.success();
    }

    /** Returns the name the server stored the file under, or null when it could not be sent. */
    private String upload(Context context, String topicId, FileNoUriStruct file) {
        File source = file.getFilePath() == null ? null : new File(file.getFilePath());
        File copy = null;
        try {
            // A missing path, or one that cannot be read, falls back to the URI.
            if (source == null || !source.canRead()) {
                // Only the URI can be read: copy its content first.
                copy = File.createTempFile("upload", null, context.getCacheDir());
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(file.getUriStr()));
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, and never 0 with this non-empty
                    // buffer. A null stream from openInputStream throws NullPointerException here,
                    // which the catch below turns into null.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                source = copy;
            }
            FeedbackResponse<FEEDBACK_LIB.UploadResponse> response =
                    FEEDBACK_LIB.uploadFile(topicId, file.getFileName(), source);
            // A network or HTTP error leaves the payload null. So does an empty reply body,
            // because parsing an empty string gives null. Only code 0 counts as success.
            if (response.successPayload == null || response.successPayload.getCode() != 0) {
                Log.e(TAG, "upload failed: " + file + " " + response);
                return null;
            }
            return response.successPayload.getOssFileName();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "upload failed: " + file, e);
            return null;
        } finally {
            // The temporary copy is removed on every path, success or failure.
            if (copy != null) {
                copy.delete();
            }
        }
    }

    private static void updateRow(Context context, String topicId, int recordStatus, int progress) {
        ContentValues values = new ContentValues();
        values.put(FeedBackDBContract.FeedBack.RECORD_STATUS, recordStatus);
        values.put(FeedBackDBContract.FeedBack.COLUMN_DATA1, progress);
        // Every row with this topic id gets the same status and progress.
        context.getContentResolver().update(FeedBackDBContract.FeedBack.URI, values,
                FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + " =? ", new String[]{topicId});
    }
}
