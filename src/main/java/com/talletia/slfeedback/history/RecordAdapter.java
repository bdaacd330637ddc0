/*
 * Binds stored feedback records to history rows. Each row's look depends on the record's local
 * upload state and, once the record is submitted, on its server state. Rows waiting to be
 * submitted get a submit button. The button reloads the record by topic id and checks its content
 * and phone number. It then either passes the record straight to
 * QuestionFragment.getFileInfoOnBackground or first zips a log directory on a background task and
 * passes the archive path along. Row taps and long taps are forwarded by position to listeners
 * that callers may register.
 */
package com.talletia.slfeedback.history;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.QuestionFragment;
import com.talletia.slfeedback.R;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.model.FileStruct;
import com.talletia.slfeedback.utils.FeedBackUtil;
import com.talletia.slfeedback.utils.FeedBackUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The adapter reads feedbackModelList directly and getData returns that same list, so a caller
 * that changes it must notify the adapter itself.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
    public static final String TAG = "RecordAdapter";
    public List<FeedbackModel> feedbackModelList;
    public final int category;
    public Context context;
    /**
     * One fragment instance per adapter, used only to call getFileInfoOnBackground from both
     * submit paths; this class never adds it to a fragment manager.
     */
    public QuestionFragment questionFragment = new QuestionFragment();

    // 创建回调接口
    public interface OnItemClickListener {
        /**
         * Receives the adapter position captured when the row was last bound.
         */
        void onItemClick(int position);
    }

    /**
     * Null until set; row taps do nothing while it is null.
     */
    public OnItemClickListener itemClickListener;

    // 设置点击事件的方法
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    /**
     * Null until set; long presses are still consumed while it is null.
     */
    public OnItemLongClickListener itemLongClickListener;
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Looks up the row's child views once per inflated item_record_layout, so binding does not
     * repeat findViewById.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout historyItem;
        public TextView contentText;
        public TextView timeText;
        public Button submitButton;
        public TextView statusText;
        public TextView wlanText;

        public RecordViewHolder(View view) {
            super(view);
            historyItem = view.findViewById(R.id.history_item);
            contentText = view.findViewById(R.id.history_content);
            timeText = view.findViewById(R.id.history_time);
            submitButton = view.findViewById(R.id.submit);
            statusText = view.findViewById(R.id.status);
            wlanText = view.findViewById(R.id.wlan);
        }
    }

    public RecordAdapter(List<FeedbackModel> feedbackModels, int category, Context context) {
        this.feedbackModelList = feedbackModels;
        this.category = category;
        this.context = context;
        Log.d(TAG, "mFeedbackModelList=" + this.feedbackModelList);
        Log.d(TAG, "mCategory=" + this.category);
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record_layout, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        FeedbackModel feedbackModel = feedbackModelList.get(position);
        Log.d(TAG, "feedbackModel=" + feedbackModel);
        holder.contentText.setText(feedbackModel.getContent());
        holder.timeText.setText(FeedBackUtils.formatDateWithSeconds(feedbackModel.getTs()));
        // status is the server-side state and is read only for submitted records; recordStatus is
        // the local upload state that picks the branch below.
        int status = feedbackModel.getStatus();
        int recordStatus = feedbackModel.getRecordStatus();
        // A recycled holder may carry another row's state: start from the layout's own.
        holder.submitButton.setVisibility(View.GONE);
        holder.wlanText.setVisibility(View.VISIBLE);
        holder.wlanText.setText("");
        holder.statusText.setText("");
        // Submitted rows show only the status text. Any server status not listed falls back to the
        // submitted label.
        if (recordStatus == FeedBackDBContract.STATUS_SUBMITED) {
            holder.submitButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.wlanText.setVisibility(View.GONE);
            switch (status) {
                case FeedBackDBContract.SERVER_STATUS_UNTREATED:
                    holder.statusText.setText(R.string.submited);
                    break;
                case FeedBackDBContract.SERVER_STATUS_REPLIED:
                    holder.statusText.setText(R.string.replied);
                    break;
                case FeedBackDBContract.SERVER_STATUS_RESOLVED:
                    holder.statusText.setText(R.string.resolved);
                    break;
                case FeedBackDBContract.SERVER_STATUS_ACCEPTED:
                    holder.statusText.setText(R.string.accepted);
                    break;
                default:
                    holder.statusText.setText(R.string.submited);
                    break;
            }
        } else if (recordStatus == FeedBackDBContract.STATUS_SUBMITTING) {
            // recordStatus 2 shows upload progress. For example, a progress value of 40 gives the
            // uploading text followed by " 40%".
            holder.statusText.setVisibility(View.VISIBLE);
            // 正在上传 提示 正在上传，并且显示进度
            holder.wlanText.setText(context.getString(R.string.file_uploading) + " " + feedbackModel.getProgress() + "%");
        } else if (recordStatus == FeedBackDBContract.STATUS_RETRY) {
            // Retry rows keep the reset state: hidden button, empty network text, and here the
            // status text is hidden too.
            holder.statusText.setVisibility(View.GONE);
        } else if (recordStatus == FeedBackDBContract.STATUS_FAILURE) {
            // 上传失败 提示 上传失败
            holder.statusText.setVisibility(View.VISIBLE);
            holder.wlanText.setText(R.string.file_uploading_failure);
        } else if (recordStatus == FeedBackDBContract.STATUS_WAIT_WIFI_UPLOAD_FILE) {
            holder.statusText.setVisibility(View.GONE);
            // Waiting for Wi-Fi shows only the network hint, with no submit button.
            holder.wlanText.setText(R.string.waiting_wifi_upload);
        } else if (recordStatus == FeedBackDBContract.STATUS_WAIT_SUBMIT) {
            //等待提交 提示 等待提交
            holder.submitButton.setVisibility(View.VISIBLE);
            // Only this state shows the submit button, so it is the only path that starts an
            // upload from this list.
            holder.wlanText.setText(R.string.wait_for_submit);
            holder.statusText.setVisibility(View.GONE);
            // The listener is set again on every bind, so it always captures the model of the row
            // currently bound.
            holder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: old feedbackModel = " + feedbackModel);
                    // The record is loaded again from storage by topic id, so validation and
                    // upload use the stored values rather than the copy captured at bind time.
                    FeedbackModel fm = FeedBackDataRepo.getFeedbackByTopicId(context, feedbackModel.getTopicId());
                    Boolean canSubmit = checkUIContent(fm);
                    Log.d(TAG, "onClick: new feedbackModel = " + fm);
                    Log.d(TAG, "onClick: feedbackModel.getTopicId() = " + feedbackModel.getTopicId());
                    if (canSubmit) {
                        if (fm.isChecked()) {// 需要上传日志时先压缩日志目录
                            // ZipTask ends by calling getFileInfoOnBackground itself with the
                            // archive path, so each branch leads to one such call.
                            new ZipTask(context, fm).execute();
                        } else {
                            questionFragment.getFileInfoOnBackground(TAG, fm, context, null);
                        }
                    }
                }
            });
        }

        // position is the value at bind time; the listener is replaced on every bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(position);
                }
                // Returning true marks the long press as consumed, so no ordinary click follows
                // it.
                return true;
            }
        });
    }

    public List<FeedbackModel> getData() {
        return feedbackModelList;
    }

    @Override
    public int getItemCount() {
        return feedbackModelList.size();
    }

    /**
     * getExternalFilesDir returns the app-specific external directory named upLoad and creates it
     * if it is missing.
     */
    public final String getUploadDirectory(Context context) {
        File externalUploadDir = context.getExternalFilesDir("upLoad");
        return externalUploadDir.getAbsolutePath();
    }

    /**
     * Returns the absolute path of one .zip file in the directory. It returns null when the path
     * is missing, is not a directory, cannot be listed or holds no zip. listFiles has no fixed
     * order, so when several archives exist, which one is returned is not defined.
     */
    public final String findZipFile(String uploadDirectory) {
        File directory = new File(uploadDirectory);
        if (directory.exists() && directory.isDirectory()) {
            // 使用过滤器查找所有 .zip 文件
            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".zip");
                }
            });
            // 返回第一个找到的 zip 文件路径
            if (files != null && files.length > 0) {
                return files[0].getAbsolutePath();
            }
        }
        return null;
    }

    // 日志压缩任务
    public class ZipTask extends AsyncTask<Void, Void, String> {
        /**
         * Set only after the source directory has been found.
         */
        public String zipFilePath = null;
        public Context context;
        public FeedbackModel feedbackModel;

        public ZipTask(Context context, FeedbackModel feedbackModel) {
            this.context = context;
            this.feedbackModel = feedbackModel;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // 提示用户日志压缩正在进行
            Toast.makeText(RecordAdapter.this.context, "日志压缩中，请稍等...", Toast.LENGTH_SHORT).show();
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                // A fixed log directory under the external storage root. If it is absent, no
                // archive is made and the upload goes on without logs.
                File sourceDir = new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.talletia.smarthome/files/.log");
                if (!sourceDir.exists() || !sourceDir.isDirectory()) {
                    return null;
                }
                // The archive is named by the current local time to the second and written into
                // the upload directory.
                String fileName = "Log_" +
                        new SimpleDateFormat("yyyyMMdd_HHmmss",
                                Locale.getDefault()).format(new Date())
                        + ".zip";
                zipFilePath = getUploadDirectory(RecordAdapter.this.context) + File.separator + fileName;

                FileOutputStream fos = new FileOutputStream(zipFilePath);
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                addFilesToZip(sourceDir, sourceDir, zos);
                // Closing the zip stream writes the archive's central directory; the file is not a
                // readable zip until this has run.
                zos.close();
                fos.close();
                Log.d(TAG, "doInBackground: " + zipFilePath);
                return zipFilePath;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String zipPath) {
            super.onPostExecute(zipPath);
            // The model is reset to the question type and status 0 before upload, whether or not
            // an archive was made.
            feedbackModel.setType(FeedBackDBContract.QUESTION_TYPE);
            feedbackModel.setStatus(0);
            FeedBackUtil.formatFileSize(FeedBackUtil.getFileSize(zipPath));
            //把日志压缩包信息设置给FeedBackModel
            if (!TextUtils.isEmpty(zipPath)) {
                FileStruct fileStruct = FeedBackUtils.getFileLogStruct(RecordAdapter.this.context, zipPath);
                Log.d(TAG, "fileStruct:" + fileStruct);
                if (null != fileStruct) {
                    // For example, attachments totalling 300 KB plus a 200 KB archive give a
                    // recorded size of 500 KB.
                    feedbackModel.setFileSize(feedbackModel.getFileSize() + fileStruct.getFileSize()); //包含日志压缩包时，文件总大小需要加上日志压缩包的大小。
                    feedbackModel.setLogPath(zipPath);
                } else { //未取得日志压缩包信息时删除该文件
                    FeedBackUtils.deleteLogFile(zipPath);
                }
            }
            Log.d(TAG, "onPostExecute: feedbackModel = " + feedbackModel);
            // zipPath may be null here when no zip was made, which matches the no-log call
            // in onClick.
            questionFragment.getFileInfoOnBackground(TAG, feedbackModel, RecordAdapter.this.context, zipPath);
        }

        /**
         * Walks dir depth first and writes each regular file as an entry named by its path
         * relative to sourceDir. For example, sourceDir/a/b.txt becomes entry a/b.txt. Directories
         * get no entries of their own, so empty subdirectories are not kept.
         */
        public final void addFilesToZip(File sourceDir, File dir, ZipOutputStream zos) throws IOException {
            File[] files = dir.listFiles();
            for (File file : files) {
                Log.d(TAG, "addFilesToZip: " + file.getAbsolutePath());
                if (file.isDirectory()) {
                    // 递归添加子目录
                    addFilesToZip(sourceDir, file, zos);
                } else {
                    // 添加文件到ZIP
                    String relativePath = sourceDir.toURI().relativize(file.toURI()).getPath();
                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    zos.putNextEntry(zipEntry);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    // Copies the file in 1 KB chunks until read returns -1 at end of file, then
                    // closes the entry before the next one starts.
                    byte[] bytesIn = new byte[1024];
                    int read;
                    while ((read = bis.read(bytesIn)) != -1) {
                        zos.write(bytesIn, 0, read);
                    }
                    bis.close();
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * @Description 检查界面上的内容是否符合要求
     */
    public boolean checkUIContent(FeedbackModel fm) {
        if (fm.getContent().trim().length() < 5) {
            Toast.makeText(context, R.string.content_less_five_words, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (fm.getPhoneNumber().isEmpty()) {
            Toast.makeText(context, R.string.phone_number_null, Toast.LENGTH_SHORT).show();
            return false;
        } else if (PhoneNumberUtils.isGlobalPhoneNumber(fm.getPhoneNumber())) {
            if (TextUtils.isEmpty(PhoneNumberUtils.formatNumberToE164(fm.getPhoneNumber(), "CN"))) {
                Toast.makeText(context, R.string.phone_number_format_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(context, R.string.phone_number_format_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
