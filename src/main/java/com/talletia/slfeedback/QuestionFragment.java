package com.talletia.slfeedback;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.history.FeedBackRecordActivity;
import com.talletia.slfeedback.model.FeedBackDBContract;
import com.talletia.slfeedback.model.FeedBackDataRepo;
import com.talletia.slfeedback.model.FeedBackModel_Struct;
import com.talletia.slfeedback.model.FeedBackResponse;
import com.talletia.slfeedback.model.FeedbackModel;
import com.talletia.slfeedback.model.FileListWrapper;
import com.talletia.slfeedback.model.FileNoUriStruct;
import com.talletia.slfeedback.model.FileStruct;
import com.talletia.slfeedback.model.FileUploadProgressStruct;
import com.talletia.slfeedback.utils.FeedBackUtil;
import com.talletia.slfeedback.utils.FeedBackUtils;
import com.talletia.slfeedback.utils.ThreadUtils;
import com.talletia.slfeedback.utils.VersionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Acts as both listeners of MediaTakeAdapter: the adapter's add tile calls onMediaAddedClick and a
 * tapped thumbnail calls onItemClick. The view fields below are read again later by the draft
 * dialogs, the handler and the submit callbacks, not only during setup.
 */
public class QuestionFragment extends Fragment implements MediaTakeAdapter.OnMediaAddedClickListener, MediaTakeAdapter.OnItemClickListener {
    /**
     * Request code given to FeedBackUtils.selectMultiMediaFiles in onMediaAddedClick;
     * onActivityResult acts only on results whose request code matches it.
     */
    public static final int REQUEST_CODE_MEDIA = 100;
    /**
     * Only ZipTask uses it, to build the path of the log folder under Android/data/<id>/files/.log
     * on external storage.
     */
    public static final String APPLICATION_ID = "com.welvitor.zlife.fttr";
    public static final String LOG_TAG = "QuestionFragment";
    /**
     * Written as each model's module, and as its subModule when the paramA argument was absent.
     */
    public static final String MODULE_NAME = "智慧生活";
    /**
     * The handler dispatches on MSG_FILE_INFO_READY, MSG_SUBMIT_CONTENT_*, MSG_UPLOAD_SUCCESS,
     * MSG_UPLOAD_FAILURE and MSG_UPLOAD_PROGRESS. MSG_SUBMIT_PREPARE, MSG_SUBMIT_SUCCESS and
     * MSG_FILE_UPLOAD_FAILURE share the values 0..2, so a message sent with them lands in the
     * matching case.
     */
    public static final int MSG_FILE_INFO_READY = 0x00;
    public static final int MSG_SUBMIT_CONTENT_SUCCESS = 0x01;
    public static final int MSG_SUBMIT_CONTENT_FAILURE = 0x02;
    public static final int MSG_SUBMIT_PREPARE = 0x00;
    public static final int MSG_SUBMIT_SUCCESS = 0x01;
    public static final int MSG_FILE_UPLOAD_FAILURE = 0x02;
    public static final int MSG_UPLOAD_SUCCESS = 0x03;
    public static final int MSG_UPLOAD_FAILURE = 0x04;
    public static final int MSG_UPLOAD_PROGRESS = 0x05;
    public static final int MSG_UPLOAD_STATE_6 = 0x06;
    public static final int MSG_UPLOAD_STATE_7 = 0x07;
    public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();
    /**
     * Occurrence date and time being edited. The date dialog sets year, month and day and the time
     * dialog sets hour and minute on this same instance, so each keeps the other's part;
     * timeMillis is copied from it after every change.
     */
    public Calendar calendar;
    public EditText contentEditText;
    public CheckBox submitLogCheck;
    public ProgressDialog progressDialog;
    public Button alwaysBtn;
    public Button occasionallyBtn;
    public Button onceBtn;
    public Button submitBtn;
    public TextView occrDateView;
    public TextView occrTimeView;
    public EditText phoneEdit;
    public DatePicker datePicker;
    public TimePicker timePicker;
    /**
     * Epoch milliseconds of the occurrence, read whenever a model is built for submit, draft save
     * or draft update. bindData seeds it with the current instant including seconds, while a time
     * pick zeroes seconds and milliseconds.
     */
    public Long timeMillis = 0L;
    public TextView phoneTipsView;
    public MediaTakeAdapter mediaAdapter = null;
    public RecyclerView mediaRecyclerView = null;
    /**
     * Path of the zipped log for the current submission. getFileInfoOnBackground sets it when the
     * log box is checked, and handleSubmit's form branch reads it. It is cleared when the log
     * cannot be described or once a non-empty upload list has been handed over; with the box
     * unchecked the previous value is kept.
     */
    public String logPath;
    public TextView wordsNumView;
    public TextView noEmojiTipView;
    public String fileSizeText;
    /**
     * Context saved in onAttach. When getFileInfoOnBackground runs for a record-list resubmission
     * it is filled from the given context if still null, and handleSubmit's success callback falls
     * back to getActivity(), so the repository and network calls use this rather than
     * getContext().
     */
    public Context attachedContext = null;
    /**
     * Frequency choice: 0 for alwaysBtn, 1 for occasionallyBtn, 2 for onceBtn. Models store it as
     * a string, and getRecordIntent and compareDraft parse it back with Integer.parseInt.
     */
    public int freq = 0x0;
    public String uuid = null;
    /**
     * Server id of the last successful submission, set in handleSubmit's onSuccess from the
     * response. It is passed to workUploadFile and to the records screen as the topicId extra.
     */
    public String topicId = null;
    public String subModule = null;
    public String rnVersion = null;
    /**
     * Becomes true when getFileInfoOnBackground receives a model from RecordAdapter, and nothing
     * in this class sets it back to false. While true, handleSubmit builds the upload list from
     * the model's stored paths instead of mediaAdapter, and the success message neither re-enables
     * the button nor opens the records screen.
     */
    public boolean formRecordSubmit = false;
    /**
     * Local id of the stored record being edited or resubmitted, taken from the intent in
     * getRecordIntent or from the model in getFileInfoOnBackground. It keys the repository's
     * delete and update calls, and after a successful submission that row is deleted so the
     * server-keyed copy replaces it.
     */
    public String feedbackTopicId = null;
    // 草稿箱模型
    public FeedbackModel draftModel = new FeedbackModel();

    /**
     * Set when getRecordIntent finds a source extra, marking the form as editing a stored draft.
     * It stops onResume from loading the draft again and selects the draft dialogs on back; only a
     * saved update in showUpdateDraftDialog resets it.
     */
    public boolean recordIntentLoaded;
    /**
     * Holds the last compareDraft result: true means the form still equals the draft, in which
     * case back simply finishes the activity.
     */
    public boolean modifyingDraft = false;
    /**
     * Captured once per instance; initViews stretches the frequency buttons when it is anything
     * but zh.
     */
    public String language = Locale.getDefault().getLanguage();

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            boolean useWlan = false;
            FileListWrapper fileListWrapper;
            switch (msg.what) {
                // Chooses how to submit. A dialog appears only when the network state is not Wi-Fi
                // and FeedBackUtil.fileSizeMore accepts the model's total size. Submit now sends
                // with useWlan false, waiting for Wi-Fi sends with useWlan true, and cancel sends
                // nothing. In every other case it submits at once with useWlan false.
                case MSG_FILE_INFO_READY:
                    FeedbackModel feedbackModel = (FeedbackModel) msg.obj;
                    int state = FeedBackUtil.getNetworkState(attachedContext);
                    Log.i(LOG_TAG, "current state is Wifi: " + state);
                    if (state != FeedBackUtil.NET_STATE_WIFI) {
                        if (FeedBackUtil.fileSizeMore(feedbackModel.getFileSize())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(attachedContext);
                            // The texts come from attachedContext, since the history list's
                            // fragment is never attached. The prompt shows the size in decimal
                            // megabytes, so 25,600,000 bytes shows as 25.6.
                            builder.setTitle(attachedContext.getText(R.string.attention_title))
                                    .setMessage(attachedContext.getString(R.string.data_attention_msg, (feedbackModel.getFileSize() / 1000.0f) / 1000f))
                                    .setNegativeButton(R.string.cancel, null)
                                    .setNeutralButton(attachedContext.getString(R.string.submit_now), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            feedbackModel.setRecordStatus(0);
                                            handleSubmit(feedbackModel, false);
                                        }
                                    })
                                    .setPositiveButton(attachedContext.getString(R.string.waiting_wifi), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            feedbackModel.setRecordStatus(0);
                                            handleSubmit(feedbackModel, true);
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            feedbackModel.setRecordStatus(0);
                            handleSubmit(feedbackModel, false);
                        }
                    } else {
                        feedbackModel.setRecordStatus(0);
                        handleSubmit(feedbackModel, false);
                    }
                    break;
                // Success of the text submission. A non-empty attachment list is serialized to
                // JSON with Gson and given to workUploadFile with the new topicId and the useWlan
                // choice. logPath is cleared first, so a later submission with the log box
                // unchecked does not attach this zip again. A null or empty list skips the upload.
                case MSG_SUBMIT_CONTENT_SUCCESS:
                    fileListWrapper = (FileListWrapper) msg.obj;
                    Log.d(LOG_TAG, "SUBMIT_CONTENT_SUCCESS: fileListWrapper : " + fileListWrapper.toString());
                    useWlan = fileListWrapper.isUseWlan();
                    List<FileNoUriStruct> fileNoUriStructs = fileListWrapper.getFileNoUriStructs();
                    if (fileNoUriStructs != null && fileNoUriStructs.size() > 0) {
                        logPath = null;
                        Gson gson = new Gson();
                        String jsonFileList = gson.toJson(fileNoUriStructs);
                        FeedBackManager.getInstance().workUploadFile(attachedContext, topicId, jsonFileList, useWlan);
                    }
                    if (getContext() != null) {
                        // With useWlan the toast says the upload waits for Wi-Fi; otherwise it
                        // reports success at once.
                        Toast.makeText(getContext(), useWlan ? R.string.waiting_wifi_upload : R.string.feedback_success, Toast.LENGTH_SHORT).show();
                    }
                    // Resubmissions from the record list (formRecordSubmit) skip re-enabling the
                    // button and opening the records screen, and so does a form the user has left.
                    if (!formRecordSubmit) {
                        if (submitBtn != null) {
                            submitBtn.setEnabled(true);
                        }
                        if (isAdded()) {
                            startRecordActivity(false, null);
                        }
                    }
                    break;
                // Sent by handleSubmit's onFailure after the model has been stored with its error
                // code; only the toast and the button are restored here.
                case MSG_SUBMIT_CONTENT_FAILURE:
                    Log.d(LOG_TAG, "SUBMIT_CONTENT_FAILURE: 2");
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.feedback_fail, Toast.LENGTH_SHORT).show();
                    }
                    if (submitBtn != null) {
                        submitBtn.setEnabled(true);
                    }
                    break;
                // Expects msg.obj to be an ArrayList of strings, forwarded as the annexe extra
                // with has_annexe true before clearUI resets the form.
                case MSG_UPLOAD_SUCCESS:
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.feedback_success, Toast.LENGTH_SHORT).show();
                    }
                    ArrayList<String> urlList = (ArrayList<String>) msg.obj;
                    if (submitBtn != null) {
                        submitBtn.setEnabled(true);
                    }
                    startRecordActivity(true, urlList);
                    clearUI();
                    break;
                case MSG_UPLOAD_FAILURE:
                    Log.d(LOG_TAG, "FILE_UPLOAD_FAILURE: 4");
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.feedback_fail, Toast.LENGTH_SHORT).show();
                    }
                    if (submitBtn != null) {
                        submitBtn.setEnabled(true);
                    }
                    break;
                // Sums the bytes reported per file index and scales against the total: entries 0
                // to 1000 and 1 to 2000 with totalSize 6000 give 3000 * 100 / 6000 = 50 percent.
                // Multiplying before dividing keeps integer division from rounding small fractions
                // down to 0.
                case MSG_UPLOAD_PROGRESS:
                    FileUploadProgressStruct progressStruct = (FileUploadProgressStruct) msg.obj;
                    Map<Integer, Long> fileSizeMap = progressStruct.getFileSizeMap();
                    long totalSize = progressStruct.getTotalSize();
                    long currentSize = 0;
                    for (Integer key : fileSizeMap.keySet()) {
                        currentSize += fileSizeMap.get(key);
                    }
                    long progress = (currentSize * 100) / totalSize;
                    Log.d(LOG_TAG, "currentSize=" + currentSize + " ,totalSize=" + progressStruct.getTotalSize());
                    if (submitBtn != null) {
                        submitBtn.setEnabled(true);
                    }
                    break;
            }
        }
    };

    /**
     * Handles the media picker result. Null data returns without any message, more than three URIs
     * shows a toast, and a total above 100 decimal megabytes opens showTooManyFilesDialog; in
     * those cases nothing is added. The limits apply to this selection alone, since files already
     * in mediaAdapter are not counted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_MEDIA == requestCode) {
            Log.d(LOG_TAG, "onActivityResult: media");
            if (data == null) {
                return;
            }
            Uri[] uris = MediaSelector.parseUrisFromPhotoSelector(data, LOG_TAG);
            if (uris != null && uris.length != 0) {
                if (uris.length > 3) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.select_no_more_three_files, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    long fileSizeTotal = 0;
                    // Sizes are summed from getUriStreamSize. A URI that cannot be opened counts
                    // as 0 bytes.
                    for (int i = 0; i < uris.length; i++) {
                        fileSizeTotal += getUriStreamSize(uris[i]);
                    }
                    float fileSize = fileSizeTotal;
                    // Converts bytes to decimal megabytes: three files of 40,000,000 bytes sum to
                    // 120,000,000, giving 120.0, which exceeds 100 and blocks the whole selection.
                    float fileSizeMb = (fileSize / 1000.0f) / 1000f;
                    Log.d(LOG_TAG, "onActivityResult: fileSizeTotal " + fileSizeMb);
                    if (fileSizeMb > 100.0f) {
                        showTooManyFilesDialog();
                    } else {
                        for (Uri uri : uris) {
                            Log.d(LOG_TAG, "onActivityResult: uri = " + uri);
                            // Each accepted URI is appended, and one notifyDataSetChanged after
                            // the loop redraws the grid.
                            mediaAdapter.addUris(uri);
                        }
                        mediaAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.no_media_selected_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uses getContext() and getString(), so the fragment must be attached; the single button just
     * closes the dialog.
     */
    public final void showTooManyFilesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(getString(R.string.img_select_file_more));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This returns the size the provider reports for the URI, else the stream's available() count,
     * or 0 if opening or reading fails. The stream is always closed.
     */
    public final long getUriStreamSize(Uri uri) {
        InputStream inputStream = null;
        try {
            // available() is only what can be read without blocking, often 0 for a streamed file.
            try (Cursor cursor = attachedContext.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                // A provider may leave SIZE null when it does not know the length; the isNull test
                // sends that case on to the stream fallback.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
            inputStream = attachedContext.getContentResolver().openInputStream(uri);
            return inputStream.available();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        attachedContext = context;
    }

    // 自定义异步类
    @SuppressLint("StaticFieldLeak")
    public class ZipTask extends AsyncTask<Void, Void, String> {
        public Context context;
        public String zipFilePath = null;

        public ZipTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (getContext() != null) {
                Toast.makeText(getContext(), "日志压缩中，请稍等...", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                // 这里假设日志文件存放在外部存储上
                File folderToZip = new File(Environment.getExternalStorageDirectory(), "Android/data/" + APPLICATION_ID + "/files/.log");
                // When the folder is missing or is not a directory nothing is written, null is
                // returned and zipFilePath stays null.
                if (folderToZip.exists() && folderToZip.isDirectory()) {
                    // 生成日志压缩包的文件名
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    String timestamp = dateFormat.format(new Date());
                    // The name has one-second resolution, Log_yyyyMMdd_HHmmss.zip, so two zips
                    // made within the same second get the same path and the later FileOutputStream
                    // overwrites the earlier archive.
                    String fileName = "Log_" + timestamp + ".zip";

                    zipFilePath = buildUploadDirPath() + File.separator + fileName;
                    FileOutputStream fos = new FileOutputStream(zipFilePath);
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                    addFilesToZip(folderToZip, folderToZip, zos);
                    // Closing zos first writes the zip's central directory and flushes the
                    // buffered stream into fos; closing fos before it would leave a truncated
                    // archive.
                    zos.close();
                    fos.close();
                    Log.d(LOG_TAG, "doInBackground: " + zipFilePath);
                    return zipFilePath;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Reads the zipFilePath field, which holds the same value as result; passing LOG_TAG
            // as source with a null model sends getFileInfoOnBackground down its form branch.
            getFileInfoOnBackground(LOG_TAG, null, attachedContext, zipFilePath);
        }

        /**
         * Walks the tree depth first and writes one entry per regular file, named relative to
         * rootFolder: root /x/.log and file /x/.log/sub/app.log give entry sub/app.log.
         * Directories get no entry of their own, so an empty subfolder does not appear in the
         * archive.
         */
        public final void addFilesToZip(File rootFolder, File currentFolder, ZipOutputStream zipOutputStream) throws IOException {
            File[] files = currentFolder.listFiles();

            for (File file : files) {
                Log.d(LOG_TAG, "addFilesToZip: " + file.getAbsolutePath());
                if (file.isDirectory()) {
                    addFilesToZip(rootFolder, file, zipOutputStream);
                } else {
                    String relativePath = rootFolder.toURI().relativize(file.toURI()).getPath();
                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    zipOutputStream.putNextEntry(zipEntry);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    int bytesRead;
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of file, writing
                    // only bytesRead bytes so the last partial chunk is not padded.
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        zipOutputStream.write(buffer, 0, bytesRead);
                    }

                    bis.close();
                    zipOutputStream.closeEntry();
                }
            }
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers an enabled back callback tied to this fragment's lifecycle, so the system back
        // key reaches the draft logic here instead of the default handling while the fragment is
        // started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (recordIntentLoaded){
                    // 比较草稿箱和当前界面的数据是否一致
                    modifyingDraft = compareDraft();
                    Log.d(LOG_TAG, "handleOnBackPressed: isModifyDraft = " + modifyingDraft);
                }
                // Four outcomes: a new form with text offers to save a draft; a loaded draft that
                // changed and still has text offers to update it; a loaded draft that changed and
                // is now blank offers to delete it. Anything else, a blank new form or an
                // unchanged draft, finishes the activity. Text is trimmed first, so a form holding
                // only spaces counts as blank.
                if (!contentEditText.getText().toString().trim().isEmpty() && !recordIntentLoaded) {
                    Log.d(LOG_TAG, "handleOnBackPressed: showExitConfirmationDialog");
                    showSaveDraftDialog();
                } else if (recordIntentLoaded && !modifyingDraft && !contentEditText.getText().toString().trim().isEmpty()) {
                    Log.d(LOG_TAG, "handleOnBackPressed: showUpdateDraftDialog()");
                    showUpdateDraftDialog();
                } else if (recordIntentLoaded && !modifyingDraft && contentEditText.getText().toString().trim().isEmpty()) {
                    Log.d(LOG_TAG, "handleOnBackPressed: delete draft");
                    showDeleteDraftDialog();
                } else {
                    requireActivity().finish();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.question_page, null);
        calendar = Calendar.getInstance();
        subModule = getArguments().getString("paramA");
        rnVersion = getArguments().getString("paramB");
        Log.d(LOG_TAG, "onCreateView: paramA = " + subModule);
        initViews(rootView);
        bindData();
        // Flushes buffered log lines to the log appender.
        Log.appenderFlush();
        return rootView;
    }

    /**
     * Fills the date and time labels from calendar, seeds timeMillis and the phone field, sets up
     * the media grid and its adapter, and wires every listener of the form.
     */
    public final void bindData() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        String currentDate = dateFormat.format(calendar.getTime());
        occrDateView.setText(currentDate);
        // 设置当前时间到TextView上
        SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
        String currentTime = timeFormat.format(calendar.getTime());
        occrTimeView.setText(currentTime);
        timeMillis = calendar.getTimeInMillis();
        updatePhoneNumber();
        // Three columns with scrolling turned off in both directions, so the grid never scrolls
        // within itself.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean isSmoothScrollbarEnabled() {
                return false;
            }
        };
        mediaRecyclerView.setLayoutManager(gridLayoutManager);
        Log.d(LOG_TAG, "bindData: mMediaTakeAdapter");
        // The fragment serves as both the add-tile listener and the item-click listener.
        mediaAdapter = new MediaTakeAdapter(getContext(), this, this);
        mediaRecyclerView.setAdapter(mediaAdapter);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts UTF-16 chars, so an emoji outside the BMP adds 2: typing hello shows
                // 5/1000.
                int length = s.length();
                wordsNumView.setText(length + "/" + 1000);

                // Shows the tip when the text contains an emoji by containsEmoji's rules;
                // afterTextChanged hides it again once the text is empty or free of such chars, so
                // the tip follows the current text.
                if (!contentEditText.getText().toString().isEmpty() && containsEmoji(contentEditText.getText().toString())) {
                    Log.d(LOG_TAG, "onTextChanged: containsEmoji ");
                    noEmojiTipView.setVisibility(View.VISIBLE); // 显示提示词
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                int maxLength = 1000; // 设置最大长度
                // Cuts text back to 1000 chars and moves the cursor to the end: pasting 1200 chars
                // leaves the first 1000. The setText call re-enters this watcher once, with length
                // exactly 1000, so the check stops there.
                if (s.length() > maxLength) {
                    // 输入超出最大长度，删除额外的字符
                    String text = s.toString().substring(0, 1000);
                    contentEditText.setText(text);
                    contentEditText.setSelection(1000); // 将光标移到末尾
                }
                if (contentEditText.getText().toString().isEmpty() || !containsEmoji(contentEditText.getText().toString())) {
                    noEmojiTipView.setVisibility(View.GONE); // 隐藏提示词
                }
            }

        });
        submitLogCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d(LOG_TAG, "onCheckedChanged: " + isChecked);
                } else {
                    Log.d(LOG_TAG, "onCheckedChanged: " + isChecked);
                }
            }
        });
        // Each frequency button sets freq and paints itself blue and the other two gray, so
        // exactly one looks selected; clearUI and getRecordIntent repaint the same way.
        alwaysBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick: mBtnAlways");
                freq = 0;
                alwaysBtn.setBackgroundResource(R.drawable.btn_blue);
                occasionallyBtn.setBackgroundResource(R.drawable.btn_gray);
                onceBtn.setBackgroundResource(R.drawable.btn_gray);
            }
        });
        occasionallyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick: mBtnOcca");
                freq = 1;
                occasionallyBtn.setBackgroundResource(R.drawable.btn_blue);
                alwaysBtn.setBackgroundResource(R.drawable.btn_gray);
                onceBtn.setBackgroundResource(R.drawable.btn_gray);
            }
        });
        onceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick: mBtnOnce");
                freq = 2;
                onceBtn.setBackgroundResource(R.drawable.btn_blue);
                alwaysBtn.setBackgroundResource(R.drawable.btn_gray);
                occasionallyBtn.setBackgroundResource(R.drawable.btn_gray);
            }
        });
        occrDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
        occrTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick: mTime");
                showTimePickerDialog();
            }
        });
        // Checks run in order: validateInput, then the emoji rule, then the network state. A
        // checked log box starts ZipTask, which continues the submission from onPostExecute;
        // otherwise getFileInfoOnBackground runs with no log. The button is disabled here and
        // re-enabled by the handler's success or failure messages.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateInput()) {
                    return;
                }
                if (!contentEditText.getText().toString().isEmpty() && containsEmoji(contentEditText.getText().toString())) {
                    Log.d(LOG_TAG, "onTextChanged: containsEmoji ");
                    noEmojiTipView.setVisibility(View.VISIBLE); // 显示提示词
                    return;
                }

                // Clears any phone hint left from an earlier failed validation, now that the
                // number has passed.
                if (!TextUtils.isEmpty(phoneTipsView.getText().toString())) {
                    phoneTipsView.setText("");
                }
                int netState = FeedBackUtil.getNetworkState(attachedContext);
                Log.d(LOG_TAG, "FeedBackUtil Network state=" + netState);
                // 网络不可用时提示并返回
                if (netState == FeedBackUtil.NET_STATE_DISCONNET) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.no_network_error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (submitLogCheck.isChecked()) {
                    new ZipTask(attachedContext).execute();
                } else {
                    getFileInfoOnBackground(LOG_TAG, null, attachedContext, null);
                }
                if (submitBtn != null) {
                    submitBtn.setEnabled(false);
                }
            }
        });
    }

    /**
     * Stops at the first failure: non-blank text, at least 5 chars after trimming, a phone number,
     * one PhoneNumberUtils accepts as a global number, one that formats to E.164 for region CN,
     * and a non-empty time label. Text errors show toasts while phone errors go into
     * phoneTipsView. Example: "abcd  " trims to 4 chars and fails with less_feedback_text.
     */
    public final boolean validateInput() {
        String content = contentEditText.getText().toString();
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.no_feedback_text, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        if (content.trim().length() < 5) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.less_feedback_text, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        final String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            phoneTipsView.setText(R.string.input_phone_tip);
            return false;
        }
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
            phoneTipsView.setText(R.string.error_phone_format);
            return false;
        }
        String countryIso = "CN"; // 按中国号码校验
        // formatNumberToE164 returns null when the number cannot be formatted for the given
        // region, and TextUtils.isEmpty treats that null as a failure.
        String e164Number = PhoneNumberUtils.formatNumberToE164(phone, countryIso);
        if (TextUtils.isEmpty(e164Number)) {
            phoneTipsView.setText(R.string.error_phone_format);
            return false;
        }
        if (TextUtils.isEmpty(occrTimeView.getText().toString().trim())) {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.no_feedback_time, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * getExternalFilesDir gives the app's own external directory named upLoad, creating it if
     * needed; ZipTask writes the log archive there. It calls getContext(), so the fragment must be
     * attached.
     */
    public final String buildUploadDirPath() {
        /**
         * 上传目录
         */
        File uploadDir = getContext().getExternalFilesDir("upLoad");
        return uploadDir.getAbsolutePath();
    }

    @Override
    public void dump(@NonNull String prefix, @Nullable FileDescriptor fd, @NonNull PrintWriter writer, @Nullable String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    /**
     * Looks up every view the form uses and sets the word counter to its empty state; bindData
     * depends on all of these being assigned.
     */
    public final void initViews(View rootView) {
        // 初始化视图
        contentEditText = rootView.findViewById(R.id.edit);
        noEmojiTipView = rootView.findViewById(R.id.no_emoji_tip);
        mediaRecyclerView = rootView.findViewById(R.id.media_range_recycle_view);
        mediaRecyclerView.setEnabled(false);
        wordsNumView = rootView.findViewById(R.id.words_num);
        wordsNumView.setText("0/1000");
        submitLogCheck = rootView.findViewById(R.id.submit_log);
        alwaysBtn = rootView.findViewById(R.id.always);
        occasionallyBtn = rootView.findViewById(R.id.occasionally);
        onceBtn = rootView.findViewById(R.id.once);
        // Any language other than zh stretches the three frequency buttons to the parent's height.
        if (!"zh".equals(language)) {
            setButtonHeight(alwaysBtn, ViewGroup.LayoutParams.MATCH_PARENT);
            setButtonHeight(occasionallyBtn, ViewGroup.LayoutParams.MATCH_PARENT);
            setButtonHeight(onceBtn, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        occrDateView = rootView.findViewById(R.id.occr_data);
        occrTimeView = rootView.findViewById(R.id.occr_time);
        phoneEdit = rootView.findViewById(R.id.phone);
        // The watcher reads phoneTipsView only when the text changes, and initViews assigns that
        // field right after registering it, so it is set by then. Emptying the number clears an
        // earlier phone hint.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNum = phoneEdit.getText().toString().trim();
                if (phoneNum.isEmpty()) {
                    phoneTipsView.setText("");
                }
            }
        });
        phoneTipsView = rootView.findViewById(R.id.phone_tips);
        submitBtn = rootView.findViewById(R.id.submit);
        mediaRecyclerView = rootView.findViewById(R.id.media_range_recycle_view);
        mediaRecyclerView.setEnabled(false);

    }

    /**
     * Writes the date label in the same pattern bindData uses, for the date dialog's OK button.
     */
    public final void setDateText(Calendar calendar) {
        // 定义日期格式化器
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());

        // 格式化日期
        String currentDate = dateFormat.format(calendar.getTime());

        // 将日期设置到TextView中
        occrDateView.setText(currentDate);
    }

    /**
     * Writes the time label in the default-locale a hh:mm pattern that bindData also uses.
     */
    public final void updateTimeText(Calendar calendar) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
        String currentTime = timeFormat.format(calendar.getTime());
        occrTimeView.setText(currentTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMediaAddedClick(int maxCount) {
        FeedBackUtils.selectMultiMediaFiles(this, getContext(), maxCount, REQUEST_CODE_MEDIA);
    }

    @Override
    public void onItemClick(boolean isImage, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (isImage) {
            intent.setDataAndType(uri, "image/*");
        } else {
            intent.setDataAndType(uri, "video/*");
        }
        startActivity(intent);
    }

    // 显示日期选择对话框
    public final void showDatePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(attachedContext);
        // 加载自定义的 DatePicker
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.datepicker_dialog, null);
        builder.setView(dialogView);
        datePicker = dialogView.findViewById(R.id.date_picker_dialog);
        Calendar maxDate = Calendar.getInstance();
        datePicker.setMaxDate(maxDate.getTimeInMillis());
        builder.setTitle(R.string.feedback_select_date)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取选定的日期
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        calendar.set(year, month, day);
                        timeMillis = calendar.getTimeInMillis();
                        setDateText(calendar);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); // 用户取消选择
                    }
                });

        AlertDialog dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
        DisplayMetrics metrics = attachedContext.getResources().getDisplayMetrics();

        // 设置对话框的宽度和高度，使用 TypedValue.applyDimension 将 dp 转换为像素值
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, metrics);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, metrics);

        dialogWindow.setLayout(width, height);

        dialog.show();
        // contentPanel is looked up after show(), once the dialog's layout exists, and hidden,
        // leaving the title, custom view and buttons.
        View contentPanel = dialog.findViewById(R.id.contentPanel);
        contentPanel.setVisibility(View.GONE);
    }
        /**
         * Shown on back when a loaded draft has been emptied. The positive button keeps editing;
         * the negative one deletes the stored draft by feedbackTopicId and finishes the activity.
         */
        public final void showDeleteDraftDialog() {
        com.talletia.slui.AlertDialog.Builder builder = new com.talletia.slui.AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(R.string.delete_draft_dialog)
                .setPositiveButton(R.string.continue_modify_draft, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.capture_del, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FeedBackDataRepo.deleteFeedbackByTopicId(feedbackTopicId, attachedContext);
                        dialog.dismiss();
                        requireActivity().finish();
                    }
                });
        builder.create().show();

    }

    /**
     * Resets the form after a draft is saved or updated or an upload succeeds: text emptied, log
     * box checked, media cleared, frequency 0, timeMillis set to now, and phone and hint emptied.
     */
    public void clearUI() {
        contentEditText.setText("");
        submitLogCheck.setChecked(true);
        mediaAdapter.clearUI();
        alwaysBtn.setBackgroundResource(R.drawable.btn_blue);
        occasionallyBtn.setBackgroundResource(R.drawable.btn_gray);
        onceBtn.setBackgroundResource(R.drawable.btn_gray);
        freq = 0;
        Calendar calendar = Calendar.getInstance();
        java.util.Date currentDateTime = calendar.getTime();
        timeMillis = calendar.getTimeInMillis();
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Format the date
        String formattedDate = outputFormat.format(currentDateTime);

        // 将格式化后的日期设置到TextView上
        occrDateView.setText(formattedDate);
        SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
        String currentTime = timeFormat.format(calendar.getTime());
        occrTimeView.setText(currentTime);
        phoneEdit.setText("");
        phoneTipsView.setText("");

    }

    // 显示时间选择对话框
    public final void showTimePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(attachedContext);
        // 加载自定义的 TimePicker
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.timepicker_dialog, null);
        builder.setView(dialogView);
        timePicker = dialogView.findViewById(R.id.timePicker_dialog);

        builder.setTitle(R.string.feedback_select_time)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取选定的时间
                        int hour = timePicker.getHour();
                        int minute = timePicker.getMinute();

                        Log.d(LOG_TAG, "showTimePickerDialog: " + hour + " " + minute);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        timeMillis = calendar.getTimeInMillis();
                        updateTimeText(calendar);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); // 用户取消选择
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // As in the date dialog, contentPanel is hidden after show().
        View contentPanel = alertDialog.findViewById(R.id.contentPanel);
        contentPanel.setVisibility(View.GONE);

    }

    // 比较草稿箱的内容和当前界面的内容是否一致
    @SuppressLint("LongLogTag")
    public boolean compareDraft() {
        Log.d(LOG_TAG, "compareDraft: ********************************************");

        String draftContent = draftModel.content;
        String feedbackContent = contentEditText.getText().toString();
        if (draftContent == null || feedbackContent == null || !draftContent.equals(feedbackContent)) {
            Log.d(LOG_TAG, "compareDraft: draftFeedbackModel.content  = " + draftContent);
            Log.d(LOG_TAG, "compareDraft:  mEditText.getText().toString()  = " + feedbackContent);

            return false;
        }
        // 比较提交日志是否一致
        boolean mIsChecked = submitLogCheck.isChecked();
        if (mIsChecked != draftModel.isChecked()) {
            return false;
        }
        // 比较问题频率是否一致
        if (freq != Integer.parseInt(draftModel.freq)) {
            return false;
        }
        // 比较手机号码是否一致
        if (!draftModel.phoneNumber.equals(phoneEdit.getText().toString())) {
            return false;
        }

        // 获得草稿箱中的媒体信息

        Uri[] mediaUris = convertMediaPathsToUris(attachedContext, draftModel);
        List<Uri> mediaUriList = mediaAdapter.getUris();
        for (int i = 0; i < mediaUris.length; i++) {
            if (mediaUris[i] != null) {
                Log.d(LOG_TAG, "compareDraft: mediaUris = " + mediaUris[i].toString());
            }
        }
        Log.d(LOG_TAG, "compareDraft: mediaUriList = " + mediaUriList.toString());
        if (!areUriListsEqual(mediaUris, mediaUriList)) {
            Log.d(LOG_TAG, "compareDraft: 666666666666666");
            return false;
        }
        // 全部一致 草稿箱数据一致
        return true;
    }

    /**
     * Compares as multisets, ignoring order and null slots in the array: [A, null, B] against [B,
     * A] filters to [A, B], the sizes match and both removals succeed, so true; [A, A] against [A,
     * B] fails when B cannot be removed.
     */
    public static boolean areUriListsEqual(Uri[] array, List<Uri> list) {
        // Check if the array and list have the same size
        List<Uri> filteredList = new ArrayList<>();

        for (Uri uri : array) {
            // 过滤掉null值
            if (uri != null) {
                filteredList.add(uri);
            }
        }
        if (filteredList.size() != list.size()) {
            Log.d(LOG_TAG, "areListsEqual: size not equal");

            return false;
        }

        // Removing from a copy makes duplicates count: each list element must use up a distinct
        // matching array element.
        List<Uri> tempList = new ArrayList<>(filteredList);
        for (Uri uri : list) {
            if (!tempList.remove(uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a three-slot array that keeps each path's position; a slot stays null when its path
     * is null or empty, fails isSafePath or names a file that does not exist.
     */
    public static Uri[] convertMediaPathsToUris(Context context, FeedbackModel draftModel) {
        // 创建一个Uri数组，用于存储转换后的Uri
        Uri[] uris = new Uri[3];
        // 处理mediaPath1
        if (draftModel.getMediaPath1() != null && !draftModel.getMediaPath1().isEmpty() &&
                isSafePath(draftModel.getMediaPath1()) && new File(draftModel.getMediaPath1()).exists()) {
            uris[0] = getUriFromFilePath(context, draftModel.getMediaPath1());
        }

        // 处理mediaPath2
        if (draftModel.getMediaPath2() != null && !draftModel.getMediaPath2().isEmpty() &&
                isSafePath(draftModel.getMediaPath2()) && new File(draftModel.getMediaPath2()).exists()) {
            uris[1] = getUriFromFilePath(context, draftModel.getMediaPath2());
        }

        // 处理mediaPath3
        if (draftModel.getMediaPath3() != null && !draftModel.getMediaPath3().isEmpty() &&
                isSafePath(draftModel.getMediaPath3()) && new File(draftModel.getMediaPath3()).exists()) {
            uris[2] = getUriFromFilePath(context, draftModel.getMediaPath3());
        }

        return uris;
    }

    // 在目录中查找第一个zip文件
    public static String findZipFile(String dirPath) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] zipFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return name.endsWith(".zip");
                }
            });
            if (zipFiles != null && zipFiles.length > 0) {
                return zipFiles[0].getAbsolutePath();
            }
        }
        return null;
    }

    // 以当前时间生成草稿ID
    public static String generateId() {
        Date now = new Date();
        String id = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(now);
        Log.d(LOG_TAG, "generateId: id = " + id);
        return id;
    }

    /**
     * Looks the path up in MediaStore's image or video table, picked by FeedBackUtils.isImage, and
     * returns that table's URI with the row id appended, so id 42 ends in /42. If no row matches
     * or the query throws, the raw path is parsed as a URI instead. The image column constants
     * also serve for the video table, since both use the _id and _data column names.
     */
    public static Uri getUriFromFilePath(Context context, String filePath) {
        Log.d(LOG_TAG, "getUriFromFilePath: filePath = " + filePath);
        Uri uri;
        if (FeedBackUtils.isImage(filePath)) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + "=? ",
                    new String[]{filePath},
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int imageId = cursor.getInt(columnIndex);
                return Uri.withAppendedPath(uri, "" + imageId);
            } else {
                // 媒体库中没有该文件，返回文件路径对应的Uri
                return Uri.parse(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Uri.parse(filePath);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 路径中含有目录穿越片段时视为不安全
    public static boolean isSafePath(String path) {
        boolean isSafe = true;
        if (!TextUtils.isEmpty(path)) {
            if (path.contains("../") || path.contains("./") || path.contains("~/")) {
                isSafe = false;
            } else if (path.startsWith("/storage") || path.startsWith("/data")
                    || path.startsWith("file:") || path.startsWith("content:")) {
                isSafe = true;
            }
        }
        Log.d(LOG_TAG, "isSafePath:" + isSafe + "--path:" + path);
        return isSafe;
    }

    /**
     * Shown on back from a new form with text. Saving builds a FeedbackModel from the form, with
     * up to three media paths and their summed size, a generated local id and STATUS_WAIT_SUBMIT,
     * inserts it, resets the form and opens the records screen; abandoning just finishes the
     * activity.
     */
    public final void showSaveDraftDialog() {
        com.talletia.slui.AlertDialog.Builder builder = new com.talletia.slui.AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(R.string.save_draft_dialog)
                .setPositiveButton(R.string.save_draft_save, new DialogInterface.OnClickListener() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = contentEditText.getText().toString().trim();
                        Boolean checked = submitLogCheck.isChecked();
                        String freqText = String.valueOf(freq);
                        Long ts = timeMillis;
                        String occurrenceTime = FeedBackUtils.formatDateWithSeconds(ts);

                        FeedbackModel feedbackModel = new FeedbackModel();
                        List<FileStruct> mFileStructs = mediaAdapter.getFileStructs();
                        // 设置每个媒体文件的路径和总文件大小
                        long totalMediaSize = 0;
                        // Slots follow the adapter's order: the first file goes to mediaPath1, the
                        // second to mediaPath2, the third to mediaPath3, and a fourth would only
                        // be logged.
                        for (int i = 0; i < mFileStructs.size(); i++) {
                            switch (i) {
                                case 0:
                                    feedbackModel.setMediaPath1(mFileStructs.get(i).getFilePath());
                                    totalMediaSize += mFileStructs.get(i).getFileSize();
                                    break;
                                case 1:
                                    feedbackModel.setMediaPath2(mFileStructs.get(i).getFilePath());
                                    totalMediaSize += mFileStructs.get(i).getFileSize();
                                    break;
                                case 2:
                                    feedbackModel.setMediaPath3(mFileStructs.get(i).getFilePath());
                                    totalMediaSize += mFileStructs.get(i).getFileSize();
                                    break;
                                default:
                                    Log.e(LOG_TAG, "media file count is error");
                            }
                        }
                        // This local id keys the stored draft; startRecordActivity still sends the
                        // field topicId, not this value. The log call below runs generateId again,
                        // which can return a different id if the second has changed.
                        String topicId = generateId();
                        feedbackModel.setTopicId(topicId);
                        Log.d(LOG_TAG, "onClick: generateId() = " + generateId());
                        feedbackModel.setContent(content);
                        feedbackModel.setChecked(checked);
                        feedbackModel.setFreq(freqText);
                        feedbackModel.setSubmit_times(0);
                        feedbackModel.setAccountId(null);
                        feedbackModel.setAccountName(null);
                        feedbackModel.setOccurrenceTime(occurrenceTime);
                        feedbackModel.setType(FeedBackDBContract.QUESTION_TYPE);
                        feedbackModel.setFileSize(totalMediaSize);
                        feedbackModel.setModule(MODULE_NAME);
                        feedbackModel.setSubModule(subModule != null ? subModule : MODULE_NAME);
                        feedbackModel.setTs(ts);
                        feedbackModel.setRecordStatus(FeedBackDBContract.STATUS_WAIT_SUBMIT);
                        feedbackModel.setStatus(0);
                        if (!phoneEdit.toString().trim().isEmpty()) {
                            String mPhone = phoneEdit.getText().toString().trim();
                            Log.d(LOG_TAG, "showExitConfirmationDialog mPhoneNum = : "
                                    + phoneEdit.getText().toString().trim() + " mPhone = " + mPhone);
                            feedbackModel.setPhoneNumber(mPhone);
                        }
                        Log.d(LOG_TAG, "onClick: save cg mFeedbackModel = " + feedbackModel);
                        FeedBackDataRepo.insertFeedback(feedbackModel, attachedContext);
                        clearUI();
                        startRecordActivity(false, null);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.save_draft_abandon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requireActivity().finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Parses both labels and copies the time label's hour and minute onto the parsed date, so a
     * date label plus PM 02:05 in an English locale formats as yyyy/MM/dd 14:05. Returns null when
     * either label does not parse.
     */
    public String combineDateTime() {
        String dateText = occrDateView.getText().toString();
        String timeText = occrTimeView.getText().toString();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm", Locale.getDefault());
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        try {
            Date date = dateFormat.parse(dateText);
            Date time = timeFormat.parse(timeText);
            if (date != null && time != null) {
                Calendar combinedCalendar = Calendar.getInstance();
                combinedCalendar.setTime(date);
                Calendar timeCalendar = Calendar.getInstance();
                timeCalendar.setTime(time);
                combinedCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
                combinedCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                return dateTimeFormat.format(combinedCalendar.getTime());
            } else {
                return null;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shown on back when a loaded draft changed but still has text. Saving writes the current form
     * over the stored record keyed by feedbackTopicId, with media paths in adapter order, then
     * resets the form and both draft flags and opens the records screen; abandoning finishes the
     * activity without saving.
     */
    public final void showUpdateDraftDialog() {
        com.talletia.slui.AlertDialog.Builder builder = new com.talletia.slui.AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(R.string.update_draft_dialog)
                .setPositiveButton(R.string.save_draft_save, new DialogInterface.OnClickListener() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "showUpdateDraftDialog : ****************************************");
                        List<FileStruct> fileStructs = mediaAdapter.getFileStructs();
                        String mediaPath1 = null;
                        String mediaPath2 = null;
                        String mediaPath3 = null;
                        for (int i = 0; i < fileStructs.size(); i++) {
                            switch (i) {
                                case 0:
                                    mediaPath1 = fileStructs.get(i).getFilePath();
                                    break;
                                case 1:
                                    mediaPath2 = fileStructs.get(i).getFilePath();
                                    break;
                                case 2:
                                    mediaPath3 = fileStructs.get(i).getFilePath();
                                    break;
                                default:
                                    Log.e(LOG_TAG, "media file count is error");
                            }
                        }
                        Log.d(LOG_TAG, "showUpdateDraftDialog: mediaPath1 =  " + mediaPath1);
                        Log.d(LOG_TAG, "showUpdateDraftDialog: mediaPath2 =  " + mediaPath2);
                        Log.d(LOG_TAG, "showUpdateDraftDialog: mediaPath3 =  " + mediaPath3);
                        FeedBackDataRepo.updateFeedbackByTopicId(attachedContext, feedbackTopicId,
                                contentEditText.getText().toString().trim(),
                                mediaPath1, mediaPath2, mediaPath3,
                                phoneEdit.getText().toString(), FeedBackUtils.formatDateWithSeconds(timeMillis), String.valueOf(freq),
                                submitLogCheck.isChecked());
                        clearUI();
                        recordIntentLoaded = false;
                        modifyingDraft = false;
                        startRecordActivity(false, null);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.save_draft_abandon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requireActivity().finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the records list for the question category. topicId is the field set by the last
     * successful submission, and the annexe list is added only when it is non-null.
     */
    public final void startRecordActivity(boolean hasAnnexe, ArrayList<String> urlList) {
        Log.i(LOG_TAG, "hasAnnexe=" + hasAnnexe + " ,ossFileName=" + urlList);
        Intent intent = new Intent(getActivity(), FeedBackRecordActivity.class);
        intent.putExtra("category", FeedBackDBContract.QUESTION_TYPE);
        intent.putExtra("topicId", topicId);
        intent.putExtra("has_annexe", hasAnnexe);
        if (urlList != null) {
            intent.putStringArrayListExtra("annexe", urlList);
        }
        Log.d(LOG_TAG, "record: come");
        startActivity(intent);
    }

    // 获取各个文件后 执行提交
    public void getFileInfoOnBackground(final String source, final FeedbackModel feedbackModel, final Context context, final String logFilePath) {
        Log.d(LOG_TAG, "getFileInfoOnBackground: " + source);
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                if (source == "RecordAdapter" && feedbackModel != null) {
                    formRecordSubmit = true;
                    if (attachedContext == null) {
                        attachedContext = context;
                    }
                    Log.d(LOG_TAG, "getFileInfoOnBackground end mFeedbackModel = " + feedbackModel);
                    // The record's local id moves into feedbackTopicId so the success callback can
                    // delete that row, and the model's id is cleared so the server's id takes its
                    // place.
                    String topicId = feedbackModel.topicId;
                    if (topicId != null) {
                        feedbackTopicId = topicId;
                        feedbackModel.setTopicId(null);
                    }
                    msg.what = MSG_FILE_INFO_READY;
                    msg.obj = feedbackModel;
                } else {
                    FeedbackModel feedbackModel = new FeedbackModel();
                    List<FileStruct> mFileStructs = mediaAdapter.getFileStructs();
                    // 设置每个媒体文件的路径和总文件大小
                    long totalMediaSize = 0;
                    for (int i = 0; i < mFileStructs.size(); i++) {
                        switch (i) {
                            case 0:
                                feedbackModel.setMediaPath1(mFileStructs.get(i).getFilePath());
                                totalMediaSize += mFileStructs.get(i).getFileSize();
                                break;
                            case 1:
                                feedbackModel.setMediaPath2(mFileStructs.get(i).getFilePath());
                                totalMediaSize += mFileStructs.get(i).getFileSize();
                                break;
                            case 2:
                                feedbackModel.setMediaPath3(mFileStructs.get(i).getFilePath());
                                totalMediaSize += mFileStructs.get(i).getFileSize();
                                break;
                            default:
                                Log.e(LOG_TAG, "media file count is error");

                        }
                    }
                    feedbackModel.setContent(contentEditText.getText().toString());
                    feedbackModel.setModule(MODULE_NAME);
                    feedbackModel.setSubModule(subModule != null ? subModule : MODULE_NAME);
                    feedbackModel.setPhoneNumber(phoneEdit.getText().toString().trim());
                    feedbackModel.setOccurrenceTime(FeedBackUtils.formatDateWithSeconds(timeMillis));
                    feedbackModel.setTs(timeMillis);
                    feedbackModel.setFreq(String.valueOf(freq));
                    feedbackModel.setType(FeedBackDBContract.QUESTION_TYPE);
                    feedbackModel.setStatus(0);
                    feedbackModel.setFileSize(totalMediaSize);
                    Log.d(LOG_TAG, "getFileInfoOnBackground logPath = " + logFilePath);
                    // 勾选提交日志时记录日志文件路径和大小
                    if (submitLogCheck.isChecked()) {
                        logPath = logFilePath;
                        fileSizeText = FeedBackUtil.formatFileSize(FeedBackUtil.getFileSize(logPath));
                    }

                    // The log counts only if getFileLogStruct can describe it. Its size is added
                    // to the media total so the data-use prompt sees the whole upload: 30 MB of
                    // media plus a 2 MB log is checked as 32 MB. If it cannot be described, the
                    // zip is deleted and logPath cleared.
                    if (!TextUtils.isEmpty(logPath)) {
                        FileStruct logFileStruct = FeedBackUtils.getFileLogStruct(attachedContext, logPath);
                        Log.d(LOG_TAG, "fileStruct:" + logFileStruct);
                        if (logFileStruct != null) {
                            feedbackModel.setFileSize(feedbackModel.getFileSize() + logFileStruct.getFileSize());
                            feedbackModel.setLogPath(logPath);
                        } else {
                            FeedBackUtils.deleteLogFile(logPath);
                            logPath = null;
                        }
                    }
                    Log.d(LOG_TAG, "getFileInfoOnBackground end feedbackModel = " + feedbackModel);
                    msg.what = MSG_FILE_INFO_READY;
                    msg.obj = feedbackModel;

                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Loads a stored draft when the activity was started with a source extra. The record is
     * fetched by feedback_model_topicId; if it is missing or any media path fails isSafePath, the
     * method returns with recordIntentLoaded already true and the form untouched. Otherwise the
     * record becomes draftModel, and its text, frequency, phone and resolvable media fill the
     * form.
     */
    public void getRecordIntent() {
        Intent intent = null;
        String source = null;
        if (getActivity() != null) {
            intent = getActivity().getIntent();
            source = intent.getStringExtra("source");
            Log.d(LOG_TAG, "getRecordIntent: source = " + source);
        }
        if (intent != null && source != null) {
            recordIntentLoaded = true;
            String topicId = intent.getStringExtra("feedback_model_topicId");
            Log.d(LOG_TAG, "getRecordIntent: mTopic_Id = " + topicId);

            if (topicId != null) {
                feedbackTopicId = topicId;
            }
            FeedbackModel feedbackModel = FeedBackDataRepo.getFeedbackByTopicId(attachedContext, topicId);
            if (feedbackModel == null || !isSafePath(feedbackModel.mediaPath1) || !isSafePath(feedbackModel.mediaPath2) || !isSafePath(feedbackModel.mediaPath3)) return;
            Log.d(LOG_TAG, "getRecordIntent: feedbackModel = " + feedbackModel);
            draftModel = feedbackModel;
            if (feedbackModel.content != null) {
                contentEditText.setText(feedbackModel.content);
            }
            if (feedbackModel.freq != null) {
                freq = Integer.parseInt(feedbackModel.freq);
                Log.d(LOG_TAG, "getRecordIntent: freq = " + freq);
                // A stored frequency outside 0..2 paints alwaysBtn as selected, while freq keeps
                // the parsed value.
                switch (freq) {
                    case 0:
                        alwaysBtn.setBackgroundResource(R.drawable.btn_blue);
                        occasionallyBtn.setBackgroundResource(R.drawable.btn_gray);
                        onceBtn.setBackgroundResource(R.drawable.btn_gray);
                        break;
                    case 1:
                        alwaysBtn.setBackgroundResource(R.drawable.btn_gray);
                        occasionallyBtn.setBackgroundResource(R.drawable.btn_blue);
                        onceBtn.setBackgroundResource(R.drawable.btn_gray);
                        break;
                    case 2:
                        alwaysBtn.setBackgroundResource(R.drawable.btn_gray);
                        occasionallyBtn.setBackgroundResource(R.drawable.btn_gray);
                        onceBtn.setBackgroundResource(R.drawable.btn_blue);
                        break;
                    default:
                        alwaysBtn.setBackgroundResource(R.drawable.btn_blue);
                        occasionallyBtn.setBackgroundResource(R.drawable.btn_gray);
                        onceBtn.setBackgroundResource(R.drawable.btn_gray);
                }
            }
            if (feedbackModel.phoneNumber != null) {
                phoneEdit.setText(feedbackModel.phoneNumber);
            }
            Uri[] mediaUris = convertMediaPathsToUris(attachedContext, feedbackModel);
            Log.d(LOG_TAG, "getRecordIntent: = " + mediaUris.toString());
            for (Uri uri : mediaUris) {
                Log.d(LOG_TAG, "getRecordIntent: uri = " + uri);
                if (uri != null) {
                    mediaAdapter.addUris(uri);
                }
            }
        }

    }

    // 提交反馈内容，成功后保存记录并准备上传附件
    public void handleSubmit(final FeedbackModel feedbackModel, final boolean useWlan) {
        Log.d(LOG_TAG, "handleSubmit feedbackModel=" + feedbackModel);
        FeedBackModel_Struct struct = new FeedBackModel_Struct(FeedBackUtils.getCategory(), feedbackModel.getModule(),
                feedbackModel.getSubModule(), feedbackModel.getContent(), feedbackModel.getPhoneNumber(),
                feedbackModel.getTs(), freq, uuid);
        struct.setAppVerName(VersionUtil.getSwInnerVersion());
        struct.setSwVer(VersionUtil.getRNVersion(rnVersion));
        Log.d(LOG_TAG, "struct.appVersion " + VersionUtil.getSwInnerVersion());
        Log.d(LOG_TAG, "handleSubmit: mUuid=" + uuid);
        struct.setAccount(null);
        Log.d(LOG_TAG, "struct=" + struct);
        struct.setModuleType("smarthome");
        if (useWlan) {
            struct.setRecordStatus(FeedBackDBContract.STATUS_WAIT_WIFI_UPLOAD_FILE);
            feedbackModel.setRecordStatus(FeedBackDBContract.STATUS_WAIT_WIFI_UPLOAD_FILE);
        } else {
            struct.setRecordStatus(FeedBackDBContract.STATUS_SUBMITTING);
            feedbackModel.setRecordStatus(FeedBackDBContract.STATUS_SUBMITTING);
        }
        FeedBackManager.getInstance().addOneFeedback(struct, new IFeedBackResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // On failure the model is still stored, with the error code as its error id, so
                // the attempt is kept locally; then the failure message re-enables the button.
                Log.d(LOG_TAG, "onFailure code=" + code);
                feedbackModel.setErrorId(String.valueOf(code));
                FeedBackDataRepo.insertFeedback(feedbackModel, attachedContext);
                handler.sendEmptyMessage(MSG_SUBMIT_CONTENT_FAILURE);
            }

            @Override
            public void onSuccess(Object result) {
                Log.d(LOG_TAG, "onScuess addOneFeedback");
                FeedBackResponse response = (FeedBackResponse) result;
                // The server's id replaces the field topicId, which later keys workUploadFile and
                // the records screen; the model also takes the server's time as its ts and counts
                // one submission.
                topicId = response.getData().getId();
                Log.d(LOG_TAG, "addOneFeedback topicId = : " + topicId);
                feedbackModel.setSubmit_times(1);
                feedbackModel.setTopicId(topicId);
                feedbackModel.setAccountId(null);
                feedbackModel.setAccountName(null);
                feedbackModel.setOccurrenceTime(feedbackModel.getOccurrenceTime());
                feedbackModel.setTs(response.getData().getTime());
                // 没有媒体文件和日志时直接标记为完成
                if ((mediaAdapter == null || !mediaAdapter.hasFiles()) && TextUtils.isEmpty(feedbackModel.getLogPath())
                        && feedbackModel.mediaPath1 == null) {
                    feedbackModel.setRecordStatus(FeedBackDBContract.STATUS_SUBMITED);
                } else {
                    feedbackModel.setRecordStatus(useWlan ? FeedBackDBContract.STATUS_WAIT_WIFI_UPLOAD_FILE : FeedBackDBContract.STATUS_SUBMITTING);
                }
                Log.d(LOG_TAG, "onSuccess: insertFeedback feedbackModel = " + feedbackModel);
                try {
                    if (attachedContext == null) {
                        attachedContext = getActivity();
                    }
                    // When the submission came from a draft or the record list, the old local row
                    // is deleted before the server-keyed model is inserted, so the record is
                    // replaced rather than duplicated. Repository errors here are only logged, and
                    // building the upload list still goes ahead.
                    if (recordIntentLoaded || formRecordSubmit) {
                        Log.d(LOG_TAG, "onSuccess: delete the topid  = " + feedbackTopicId);
                        FeedBackDataRepo.deleteFeedbackByTopicId(feedbackTopicId, attachedContext);
                    }
                    Uri resultUri = FeedBackDataRepo.insertFeedback(feedbackModel, attachedContext);
                    Log.d(LOG_TAG, "onSuccess addOneFeedback feedbackModel=" + feedbackModel + "resultUri=" + resultUri);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "onSuccess: Exception = " + e);
                }
                List<FileNoUriStruct> fileNoUriStructs = null;
                Log.d(LOG_TAG, "onSuccess: isHandleSubmitFormRecord = " + formRecordSubmit);
                // Record resubmissions rebuild the upload list from the model's stored paths; a
                // path that yields no FileStruct or throws is skipped. Media entries come first
                // with setLog(false), then the log entry with setLog(true).
                if (formRecordSubmit) {
                    FileStruct logFileStruct = FeedBackUtils.getFileLogStruct(attachedContext, feedbackModel.logPath);
                    Log.d(LOG_TAG, "logFileStruct=" + logFileStruct + " ,feedbackModel.logPath=" + feedbackModel.logPath);
                    Log.d(LOG_TAG, "onSuccess: ------------------------------------------------------------------");
                    Uri[] mediaUris = convertMediaPathsToUris(attachedContext, feedbackModel);
                    Log.d(LOG_TAG, "onSuccess: ------ mediaUris = " + mediaUris.length);
                    List<FileStruct> mFileStructs = new ArrayList<>();
                    try {
                        Log.d(LOG_TAG, "onSuccess: mediaUris length = " + mediaUris.length);
                        for (Uri uri : mediaUris) {
                            Log.d(LOG_TAG, "onSuccess: Processing uri = " + uri);
                            try {
                                FileStruct fileStruct = FeedBackUtils.getFileStruct(attachedContext, uri);
                                Log.d(LOG_TAG, "onSuccess: fileStruct = " + fileStruct);
                                if (fileStruct != null) {
                                    mFileStructs.add(fileStruct);
                                    Log.d(LOG_TAG, "onSuccess: mFileStructs.add - fileStruct added");
                                } else {
                                    Log.d(LOG_TAG, "onSuccess: fileStruct is null for uri = " + uri);
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception while processing uri = " + uri + e);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception in for loop" + e);
                    }
                    for (int i = 0; i < mFileStructs.size(); i++) {
                        Log.e(LOG_TAG, "isHandleSubmitFormRecord : Media = " + mFileStructs.get(i));
                    }
                    fileNoUriStructs = new ArrayList<>();
                    for (int i = 0; i < mFileStructs.size(); i++) {
                        FileNoUriStruct fileNoUriStruct = new FileNoUriStruct();
                        fileNoUriStruct.setFileName(mFileStructs.get(i).getFileName());
                        fileNoUriStruct.setFilePath(mFileStructs.get(i).getFilePath());
                        fileNoUriStruct.setFileSize(mFileStructs.get(i).getFileSize());
                        fileNoUriStruct.setPosition(mFileStructs.get(i).getPosition());
                        Log.d(LOG_TAG, "isHandleSubmitFormRecord media uri: " + mFileStructs.get(i).getUriStr());
                        fileNoUriStruct.setUriStr(mFileStructs.get(i).getUriStr());
                        fileNoUriStruct.setLog(false);
                        fileNoUriStructs.add(fileNoUriStruct);
                    }
                    if (logFileStruct != null) {
                        FileNoUriStruct fileNoUriStruct = new FileNoUriStruct();
                        fileNoUriStruct.setFileName(logFileStruct.getFileName());
                        fileNoUriStruct.setFilePath(logFileStruct.getFilePath());
                        fileNoUriStruct.setFileSize(logFileStruct.getFileSize());
                        fileNoUriStruct.setPosition(logFileStruct.getPosition());
                        fileNoUriStruct.setUriStr(logFileStruct.getFileUri().toString());
                        Log.d(LOG_TAG, "log uri: " + logFileStruct.getFileUri().toString());
                        fileNoUriStruct.setLog(true);
                        fileNoUriStructs.add(fileNoUriStruct);
                    }
                } else {
                    Log.d(LOG_TAG, "handleSubmit: logPath : " + logPath);
                    FileStruct logFileStruct = FeedBackUtils.getFileLogStruct(attachedContext, logPath);
                    Log.d(LOG_TAG, "logFileStruct=" + logFileStruct + " ,mLogPath=" + logPath);
                    // Form submissions build the list from the adapter's files in order, then the
                    // log; with neither, the list stays null and the handler starts no upload.
                    if (mediaAdapter.hasFiles() || logFileStruct != null) {
                        List<FileStruct> mFileStructs = mediaAdapter.getFileStructs();
                        Log.d(LOG_TAG, "Media and logPath: logPath = " + logFileStruct);
                        for (int i = 0; i < mFileStructs.size(); i++) {
                            Log.d(LOG_TAG, "Media and logPath: Media = " + mFileStructs.get(i));
                        }
                        fileNoUriStructs = new ArrayList<>();
                        for (int i = 0; i < mFileStructs.size(); i++) {
                            FileNoUriStruct fileNoUriStruct = new FileNoUriStruct();
                            fileNoUriStruct.setFileName(mFileStructs.get(i).getFileName());
                            fileNoUriStruct.setFilePath(mFileStructs.get(i).getFilePath());
                            fileNoUriStruct.setFileSize(mFileStructs.get(i).getFileSize());
                            fileNoUriStruct.setPosition(mFileStructs.get(i).getPosition());
                            Log.d(LOG_TAG, "media uri: " + mFileStructs.get(i).getUriStr());
                            fileNoUriStruct.setUriStr(mFileStructs.get(i).getUriStr());
                            fileNoUriStruct.setLog(false);
                            fileNoUriStructs.add(fileNoUriStruct);
                        }
                        if (logFileStruct != null) {
                            FileNoUriStruct fileNoUriStruct = new FileNoUriStruct();
                            fileNoUriStruct.setFileName(logFileStruct.getFileName());
                            fileNoUriStruct.setFilePath(logFileStruct.getFilePath());
                            fileNoUriStruct.setFileSize(logFileStruct.getFileSize());
                            fileNoUriStruct.setPosition(logFileStruct.getPosition());
                            fileNoUriStruct.setUriStr(logFileStruct.getFileUri().toString());
                            Log.d(LOG_TAG, "log uri: " + logFileStruct.getFileUri().toString());
                            fileNoUriStruct.setLog(true);
                            fileNoUriStructs.add(fileNoUriStruct);
                        }
                    }
                }
                FeedBackUtils.cancelNotification(attachedContext);
                // The wrapper carries the list and the Wi-Fi choice to the handler, which does the
                // upload hand-off and the UI work on the main thread.
                FileListWrapper fileListWrapper = new FileListWrapper();
                fileListWrapper.setFileNoUriStructs(fileNoUriStructs);
                fileListWrapper.setUseWlan(useWlan);
                Message msg = Message.obtain();
                msg.what = MSG_SUBMIT_CONTENT_SUCCESS;
                msg.obj = fileListWrapper;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Scans UTF-16 chars against fixed ranges. A high surrogate is combined with the next char:
     * U+1F600 arrives as 0xD83D 0xDE00, and 0x3D * 0x400 + 0x200 + 0x10000 = 0x1F600, inside
     * 0x1D000..0x1F77F, so it matches. BMP chars match in 0x2100..0x27FF except 0x263B, which also
     * covers arrows such as U+2192, plus the listed single chars and small ranges. Any char
     * followed by U+20E3 counts as a keycap.
     */
    public static boolean containsEmoji(String text) {
        int length = text.length();
        for (int offset = 0; offset < length; offset++) {
            char c = text.charAt(offset);
            if (c >= 0xd800 && c <= 0xdbff) {
                // 处理高位代理对
                if (offset + 1 < text.length()) {
                    int codePoint = (c - 0xd800) * 0x400 + (text.charAt(offset + 1) - 0xdc00) + 0x10000;
                    if (codePoint >= 0x1d000 && codePoint <= 0x1f77f) {
                        return true;
                    }
                }
            } else {
                // 处理标准表情符号
                if (c >= 0x2100 && c <= 0x27FF && c != 0x263b) {
                    return true;
                }
                // 处理其他标准Unicode表情符号范围
                if (c >= 0x2b05 && c <= 0x2b07) return true;
                if (c >= 0x2934 && c <= 0x2935) return true;
                if (c >= 0x3297 && c <= 0x3299) return true;
                if (c == 0xa9 || c == 0xae || c == 0x303d || c == 0x3030 ||
                        c == 0x2b55 || c == 0x2b1c || c == 0x2b1b ||
                        c == 0x2b50 || c == 0x231a) {
                    return true;
                }

                // 后跟键帽组合符号
                if (text.length() > 1 && offset < text.length() - 1 && text.charAt(offset + 1) == 0x20e3) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls getRecordIntent on each resume until recordIntentLoaded is set, so returning to
        // this screen does not add the same media again.
        if (!recordIntentLoaded) {
            getRecordIntent();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the time label, timeMillis and, when the adapter has files, the media URIs as
        // strings; onViewStateRestored reads back only the media list.
        super.onSaveInstanceState(outState);

        outState.putString("occurTime", occrTimeView.getText().toString());
        outState.putLong("timeTs", timeMillis);

        if (mediaAdapter.hasFiles()) {
            List<Uri> mediaUriList = mediaAdapter.getUris();
            for (int i = 0; i < mediaUriList.size(); i++) {
                Log.d(LOG_TAG, "onSaveInstanceState: " + mediaUriList.get(i));
            }
            ArrayList<String> stringArrayList = new ArrayList<>();
            for (Uri mediaUri : mediaUriList) {
                String uriString = mediaUri.toString();
                stringArrayList.add(uriString);
            }
            outState.putStringArrayList("media", stringArrayList);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has built a fresh mediaAdapter, so the saved URIs are appended
        // to it; an exception while restoring stops the loop and is printed as a stack trace.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                ArrayList<String> stringArrayList = savedInstanceState.getStringArrayList("media");
                if (stringArrayList != null) {
                    for (String uriString : stringArrayList) {
                        Uri uri = Uri.parse(uriString);
                        mediaAdapter.addUris(uri);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes only the height of the button's existing layout params, which are present once the
     * view has been inflated inside its parent.
     */
    public void setButtonHeight(Button btn, int height) {
        ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
        layoutParams.height = height;
        btn.setLayoutParams(layoutParams);
    }

    /**
     * Prefills the phone field with the last number FeedBackUtils returns; an empty value leaves
     * the field unchanged.
     */
    public void updatePhoneNumber() {
        String mPhone = FeedBackUtils.getLastPhoneNum();
        if (phoneEdit == null) {
            return;
        }
        if (!TextUtils.isEmpty(mPhone)) {
            phoneEdit.setText(mPhone);
        }
    }

}
