/*
 * Exposes one shared instance that turns each feedback request into a task object. It attaches the
 * caller's callback when one is given and submits the task to its own thread pool, so every
 * request method returns without waiting for the task. File uploads take a separate path:
 * workUploadFile hands a FileUploadWorker job to WorkManager, with the topic and file list as
 * input. That job is constrained by network type and kept unique per topic. The instance and its
 * executor are created on the first getInstance call.
 */
package com.talletia.slfeedback;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.model.CommentAdd_Struct;
import com.talletia.slfeedback.model.FeedBackDelete_Struct;
import com.talletia.slfeedback.model.FeedBackModel_Struct;
import com.talletia.slfeedback.model.FeedBackQuery_Struct;
import com.talletia.slfeedback.model.FeedBackUpdateModel_Struct;
import com.talletia.slfeedback.tasks.AddCommentTask;
import com.talletia.slfeedback.tasks.AddOneFeedbackTask;
import com.talletia.slfeedback.tasks.DeleteFeedbackTask;
import com.talletia.slfeedback.tasks.QueryPostTask;
import com.talletia.slfeedback.tasks.UpdateFeedbackTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide entry point. Requests run on a small pool, and file uploads are handed to
 * WorkManager.
 */
public class FeedBackManager {

    public static final String TAG = "FeedBackManager";

    /**
     * Locks on the class for every call, so threads racing on the first call still share one
     * instance; later calls still take the lock even though the instance exists.
     */
    public static FeedBackManager getInstance() {
        synchronized (FeedBackManager.class) {
            if (null == instance) {
                instance = new FeedBackManager();
            }
        }
        return instance;
    }

    /**
     * Submission never blocks; the request object goes to the task as given.
     */
    public void queryFeedbacks(final FeedBackQuery_Struct request, final IFeedBackResponseCallback callback) {
        QueryPostTask queryPostTask = new QueryPostTask(request);
        if (callback != null) {
            queryPostTask.setCallback(callback);
        }
        // Requests beyond the two pool threads wait in the queue.
        executor.submit(queryPostTask);
    }

    public void addOneFeedback(final FeedBackModel_Struct request, final IFeedBackResponseCallback callback) {
        AddOneFeedbackTask addOneFeedbackTask = new AddOneFeedbackTask(request);
        Log.d(TAG, "addOneFeedback: " + request.toString() + addOneFeedbackTask);
        if (callback != null) {
            addOneFeedbackTask.setCallback(callback);
        }
        executor.submit(addOneFeedbackTask);
    }

    public void updateFeedback(final FeedBackUpdateModel_Struct request, final IFeedBackResponseCallback callback) {
        UpdateFeedbackTask updateFeedbackTask = new UpdateFeedbackTask(request);
        if (callback != null) {
            updateFeedbackTask.setCallback(callback);
        }
        executor.submit(updateFeedbackTask);
    }

    public void delFeedback(final FeedBackDelete_Struct request, final IFeedBackResponseCallback callback) {
        DeleteFeedbackTask deleteFeedbackTask = new DeleteFeedbackTask(request);
        if (callback != null) {
            deleteFeedbackTask.setCallback(callback);
        }
        executor.submit(deleteFeedbackTask);
    }

    public void addCommentReply(final CommentAdd_Struct request, final IFeedBackResponseCallback callback) {
        AddCommentTask addCommentTask = new AddCommentTask(request);
        if (callback != null) {
            addCommentTask.setCallback(callback);
        }
        executor.submit(addCommentTask);
    }

    @SuppressLint("RestrictedApi")
    public void workUploadFile(Context context, String topicId, String filesJson, boolean onWifiOnly){
        // With onWifiOnly the job waits for an unmetered network such as Wi-Fi; otherwise any
        // connected network will do.
        NetworkType networkType = onWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build();
        Data.Builder builder = new Data.Builder();
        // These keys are what the worker reads back. WorkManager Data has a fixed size cap, so a
        // very large filesJson cannot be passed this way.
        builder.put("topicId", topicId);
        builder.put("filesJson", filesJson);
        Data inputData = builder.build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FileUploadWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();
        // Work is unique per topic, so topic 42 uses the name UserGuide_FeedBack_42. With KEEP, a
        // second call while that work is still pending or running is dropped, and only the first
        // job's files are uploaded.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "UserGuide_FeedBack" + "_" + topicId,
                ExistingWorkPolicy.KEEP,
                workRequest
        );
    }

    /**
     * Set only inside getInstance's lock; reading the field directly before the first getInstance
     * call gives null.
     */
    public static FeedBackManager instance;

    /**
     * Assigned in the constructor and not shut down anywhere here, so its core threads remain
     * available for later requests.
     */
    public ExecutorService executor = null;

    /**
     * Public, so code can also build separate managers with their own pools beside the shared one
     * from getInstance.
     */
    public FeedBackManager() {
        // Two requests run at a time and the rest wait in an unbounded queue, so a burst of
        // requests is never rejected.
        executor = new ThreadPoolExecutor(2, // core thread pool size
                5, // max thread pool size
                1, // keep alive time
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), // task queue
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

    }
}
