/*
 * Maps feedback rows between a content provider and FeedbackModel objects, and keeps one account's
 * local rows in step with the server. Reads use ContentResolver queries, either with
 * fixed-position projections (FEEDBACK_PROJECTION with the INDEX_ constants, or
 * FEEDBACK_DETAIL_PROJECTION) or with column lookups by name; writes build ContentValues and match
 * rows by topic_id or account_id. Sync starts at updateRecordsFromServerToLocalDb: a non-empty
 * server list replaces the account's local rows through updateFeedBack. Then, whether the query
 * succeeded or failed, linkedAccountIdToServer sends the topic ids of rows without an account id
 * to the server, and on success writes the account id into those rows. All state lives in the
 * provider; the class holds only constants.
 */
package com.talletia.slfeedback.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.FeedBackManager;
import com.talletia.slfeedback.IFeedBackResponseCallback;
import com.talletia.slfeedback.utils.FeedBackUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈数据库操作类
 */
public class FeedBackDataRepo {
    private static final String TAG = "FeedBackDataRepo";
    /**
     * Position 20 in FEEDBACK_PROJECTION is COLUMN_DATA1, so parseFeedbackModel takes progress
     * from the data1 column; inserting or moving an entry before it in that array changes which
     * column this reads.
     */
    private static final int INDEX_COLUMN_PROGRESS = 20;
    /** 查询时topic_id、account_id需分别在第1、2列 */
    public static final String[] FEEDBACK_PROJECTION_ID = new String[]{
            FeedBackDBContract.FeedBack._ID,
            FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID,
            FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID};
    private static final int FEEDBACK_PROJECTION_INDEX_TOPIC_ID = 1;
    private static final int FEEDBACK_PROJECTION_INDEX_ACCOUNT_ID = 2;
    /**
     * Full-row projection whose order parseFeedbackModel depends on. The columns after data1
     * (oss_filename through app_ver_name) are fetched but not read by parseFeedbackModel.
     */
    public static final String[] FEEDBACK_PROJECTION = new String[]{
            FeedBackDBContract.FeedBack._ID,
            FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_NAME,
            FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID,
            FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID,
            FeedBackDBContract.FeedBack.COLUMN_FEEDBACK_TYPE,
            FeedBackDBContract.FeedBack.COLUMN_CONTENT,
            FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_1,
            FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_2,
            FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_3,
            FeedBackDBContract.FeedBack.COLUMN_MODULE,
            FeedBackDBContract.FeedBack.COLUMN_SUBMODULE,
            FeedBackDBContract.FeedBack.COLUMN_FREQ,
            FeedBackDBContract.FeedBack.COLUMN_OCCURRENCE_TIME, //12
            FeedBackDBContract.FeedBack.COLUMN_TS,
            FeedBackDBContract.FeedBack.COLUMN_PHONE_NUMBER,
            FeedBackDBContract.FeedBack.COLUMN_LOGPATH,
            FeedBackDBContract.FeedBack.COLUMN_STATUS, //16
            FeedBackDBContract.FeedBack.COLUMN_ERROR_ID,
            FeedBackDBContract.FeedBack.RECORD_STATUS,
            FeedBackDBContract.FeedBack.SUBMIT_TIMES,
            FeedBackDBContract.FeedBack.COLUMN_DATA1,
            FeedBackDBContract.FeedBack.OSS_FILENAME,
            FeedBackDBContract.FeedBack.FILENAME,
            FeedBackDBContract.FeedBack.MODEL,
            FeedBackDBContract.FeedBack.OS_VER,
            FeedBackDBContract.FeedBack.SW_VER,
            FeedBackDBContract.FeedBack.APP_VER_NAME,
    };
    /**
     * Positions within FEEDBACK_PROJECTION, not within the table, so each must equal its column's
     * place in that array; for example, status is the seventeenth entry, so its index is 16.
     */
    private static final int INDEX_FEEDBACK_ID = 0;
    private static final int INDEX_FEEDBACK_ACCOUNT_NAME = 1;
    private static final int INDEX_FEEDBACK_ACCOUNT_ID = 2;
    private static final int INDEX_FEEDBACK_TOPIC_ID = 3;
    private static final int INDEX_FEEDBACK_FEEDBACK_TYPE = 4;
    private static final int INDEX_FEEDBACK_CONTENT = 5;
    private static final int INDEX_FEEDBACK_MEDIA_PATH_1 = 6;
    private static final int INDEX_FEEDBACK_MEDIA_PATH_2 = 7;
    private static final int INDEX_FEEDBACK_MEDIA_PATH_3 = 8;
    private static final int INDEX_FEEDBACK_MODULE = 9;
    private static final int INDEX_FEEDBACK_SUBMODULE = 10;
    private static final int INDEX_FEEDBACK_FREQ = 11;
    private static final int INDEX_FEEDBACK_OCCURRENCE_TIME = 12;
    private static final int INDEX_FEEDBACK_TS = 13;
    private static final int INDEX_FEEDBACK_PHONE_NUMBER = 14;
    private static final int INDEX_FEEDBACK_LOGPATH = 15;
    private static final int INDEX_FEEDBACK_STATUS = 16;
    private static final int INDEX_FEEDBACK_ERROR_ID = 17;
    private static final int INDEX_FEEDBACK_RECORD_STATUS = 18;
    private static final int INDEX_FEEDBACK_SUBMIT_TIMES = 19;

    /**
     * Narrower projection used only by queryByTopicId; entry 0 (_ID) is fetched but not read
     * there.
     */
    public static final String[] FEEDBACK_DETAIL_PROJECTION = new String[]{
            FeedBackDBContract.FeedBack._ID,
            FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID,
            FeedBackDBContract.FeedBack.COLUMN_CONTENT,
            FeedBackDBContract.FeedBack.COLUMN_OCCURRENCE_TIME,
            FeedBackDBContract.FeedBack.COLUMN_STATUS,
            FeedBackDBContract.FeedBack.COLUMN_FREQ
    };
    /**
     * Positions within FEEDBACK_DETAIL_PROJECTION; status is entry 4 and freq is entry 5, the
     * reverse of their order in the full projection.
     */
    private static final int FEEDBACK_DETAIL_INDEX_TOPIC_ID = 1;
    private static final int FEEDBACK_DETAIL_CONTENT = 2;
    private static final int FEEDBACK_DETAIL_OCCURRENCE_TIME = 3;
    private static final int FEEDBACK_DETAIL_STATUS = 4;
    private static final int FEEDBACK_DETAIL_FREQ = 5;

    /**
     * 将本地未关联账号的反馈关联到accountId：先更新服务端，成功后再更新本地
     */
    private static void linkedAccountIdToServer(final String accountId) {
        // The lookup scans every row and runs before the null check below, so it happens even when
        // accountId is null.
        final List<String> topicIdsNotLinkedAccountIds = queryAllTopicIdsWithNotLinkedAccountId(BaseApp.Companion.getBaseAppContext());
        Log.d(TAG, "topicIdsNotLinkedAccountIds=" + topicIdsNotLinkedAccountIds.size());
        // Nothing is sent when there is no account or no unlinked row; otherwise one request
        // carries all the collected topic ids together.
        if (accountId == null || topicIdsNotLinkedAccountIds.size() == 0) {
            return;
        }

        FeedBackUpdateModel_Struct feedBackUpdateModel_struct = new FeedBackUpdateModel_Struct();
        // Copies the ids in list order into an array of the same size; three unlinked rows give a
        // three-element array.
        final String[] topicIdsArray = new String[topicIdsNotLinkedAccountIds.size()];
        topicIdsNotLinkedAccountIds.toArray(topicIdsArray);
        // The same fixed value is set on the query request in updateRecordsFromServerToLocalDb.
        feedBackUpdateModel_struct.setAppid("5a74654e6f7465636f6c6c656374696f");
        feedBackUpdateModel_struct.setId(topicIdsArray);
        feedBackUpdateModel_struct.setAccount(accountId);

        FeedBackManager.getInstance().updateFeedback(feedBackUpdateModel_struct, new IFeedBackResponseCallback() {
            @Override
            public void onSuccess(Object responseData) {
                //服务端link到accountId成功。这里更新本地accountId
                linkedAccountIdToDB(BaseApp.Companion.getBaseAppContext(), topicIdsNotLinkedAccountIds, accountId);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Local rows keep an empty account_id after a failure, so the next call's query
                // finds them again and resends them.
                Log.e(TAG, "linkedAccountIdToServer failure");
            }
        });
    }

    /**
     * Reads columns by position, so the cursor must come from a query with FEEDBACK_PROJECTION. A
     * null or empty cursor gives an empty list. The cursor is left open and positioned after the
     * last row; the caller owns it and closes it.
     */
    public static List<FeedbackModel> parseFeedbackModel(Cursor cursor) {
        List<FeedbackModel> results = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    FeedbackModel curItem = new FeedbackModel();
                    // Question rows also read log path and freq, matching putFeedbackValues, which
                    // writes those two columns only for this type. Other types skip them, and both
                    // branches set every other field from the same positions.
                    if (cursor.getInt(INDEX_FEEDBACK_FEEDBACK_TYPE) == FeedBackDBContract.QUESTION_TYPE) {

                        curItem.setLogPath(cursor.getString(INDEX_FEEDBACK_LOGPATH));
                        curItem.setFreq(cursor.getString(INDEX_FEEDBACK_FREQ));
                        curItem.setOccurrenceTime(cursor.getString(INDEX_FEEDBACK_OCCURRENCE_TIME));
                        curItem.setTs(cursor.getLong(INDEX_FEEDBACK_TS));

                        curItem.setId(cursor.getString(INDEX_FEEDBACK_ID));
                        curItem.setAccountName(cursor.getString(INDEX_FEEDBACK_ACCOUNT_NAME));
                        curItem.setAccountId(cursor.getString(INDEX_FEEDBACK_ACCOUNT_ID));
                        curItem.setTopicId(cursor.getString(INDEX_FEEDBACK_TOPIC_ID));
                        curItem.setType(cursor.getInt(INDEX_FEEDBACK_FEEDBACK_TYPE));
                        curItem.setContent(cursor.getString(INDEX_FEEDBACK_CONTENT));
                        curItem.setMediaPath1(cursor.getString(INDEX_FEEDBACK_MEDIA_PATH_1));
                        curItem.setMediaPath2(cursor.getString(INDEX_FEEDBACK_MEDIA_PATH_2));
                        curItem.setMediaPath3(cursor.getString(INDEX_FEEDBACK_MEDIA_PATH_3));
                        curItem.setModule(cursor.getString(INDEX_FEEDBACK_MODULE));
                        curItem.setSubModule(cursor.getString(INDEX_FEEDBACK_SUBMODULE));
                        curItem.setPhoneNumber(cursor.getString(INDEX_FEEDBACK_PHONE_NUMBER));
                        curItem.setStatus(cursor.getInt(INDEX_FEEDBACK_STATUS));
                        curItem.setErrorId(cursor.getString(INDEX_FEEDBACK_ERROR_ID));
                        curItem.setRecordStatus(cursor.getInt(INDEX_FEEDBACK_RECORD_STATUS));
                        curItem.setSubmit_times(cursor.getInt(INDEX_FEEDBACK_SUBMIT_TIMES));
                        // Progress comes from index 20, the data1 column, in both branches.
                        curItem.setProgress(cursor.getInt(INDEX_COLUMN_PROGRESS));
                    } else {
                        curItem.setId(cursor.getString(INDEX_FEEDBACK_ID));
                        curItem.setAccountName(cursor.getString(INDEX_FEEDBACK_ACCOUNT_NAME));
                        curItem.setAccountId(cursor.getString(INDEX_FEEDBACK_ACCOUNT_ID));
                        curItem.setTopicId(cursor.getString(INDEX_FEEDBACK_TOPIC_ID));
                        curItem.setType(cursor.getInt(INDEX_FEEDBACK_FEEDBACK_TYPE));
                        curItem.setContent(cursor.getString(INDEX_FEEDBACK_CONTENT));
                        curItem.setMediaPath1(cursor.getString(INDEX_FEEDBACK_MEDIA_PATH_1));
                        curItem.setMediaPath2(cursor.getString(INDEX_FEEDBACK_MEDIA_PATH_2));
                        curItem.setMediaPath3(cursor.getString(INDEX_FEEDBACK_MEDIA_PATH_3));
                        curItem.setModule(cursor.getString(INDEX_FEEDBACK_MODULE));
                        curItem.setSubModule(cursor.getString(INDEX_FEEDBACK_SUBMODULE));
                        curItem.setPhoneNumber(cursor.getString(INDEX_FEEDBACK_PHONE_NUMBER));
                        curItem.setStatus(cursor.getInt(INDEX_FEEDBACK_STATUS));
                        curItem.setErrorId(cursor.getString(INDEX_FEEDBACK_ERROR_ID));
                        curItem.setOccurrenceTime(cursor.getString(INDEX_FEEDBACK_OCCURRENCE_TIME));
                        curItem.setRecordStatus(cursor.getInt(INDEX_FEEDBACK_RECORD_STATUS));
                        curItem.setSubmit_times(cursor.getInt(INDEX_FEEDBACK_SUBMIT_TIMES));
                        curItem.setTs(cursor.getLong(INDEX_FEEDBACK_TS));
                        curItem.setProgress(cursor.getInt(INDEX_COLUMN_PROGRESS));
                    }

                    results.add(curItem);
                } while (cursor.moveToNext());
            }
        }
        return results;
    }

    /**
     * Queries topic_id and account_id of every row with no selection and filters in Java. A topic
     * id is kept only when the topic id is non-empty and the account id is null or empty: rows
     * (t1, null), (t2, "a9") and ("", null) yield [t1]. The result is never null; a null cursor
     * gives an empty list.
     */
    public static List<String> queryAllTopicIdsWithNotLinkedAccountId(Context context) {
        List<String> topicIdLists = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver
                .query(FeedBackDBContract.FeedBack.URI, FEEDBACK_PROJECTION_ID,
                        null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String currentTopicId = cursor.getString(FEEDBACK_PROJECTION_INDEX_TOPIC_ID);
                    String currentAccountId = cursor.getString(FEEDBACK_PROJECTION_INDEX_ACCOUNT_ID);
                    Log.d(TAG, "topicId=" + currentTopicId + " ,accountId=" + currentAccountId);
                    if (!TextUtils.isEmpty(currentTopicId) && TextUtils.isEmpty(currentAccountId)) {
                        Log.d(TAG, "enter ");
                        topicIdLists.add(currentTopicId);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return topicIdLists;
    }

    /**
     * Fills only topic id, content, occurrence time, freq and status from the first row matching
     * topicId, reading by position in FEEDBACK_DETAIL_PROJECTION. Returns null when nothing
     * matches or the cursor is null.
     */
    public static FeedbackModel queryByTopicId(Context context, String topicId) {
        FeedbackModel results = null;
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver
                .query(FeedBackDBContract.FeedBack.URI,
                        FEEDBACK_DETAIL_PROJECTION, FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID
                                + " =? ",
                        new String[]{topicId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                results = new FeedbackModel();
                results.setTopicId(cursor.getString(FEEDBACK_DETAIL_INDEX_TOPIC_ID));
                results.setContent(cursor.getString(FEEDBACK_DETAIL_CONTENT));
                results.setOccurrenceTime(cursor.getString(FEEDBACK_DETAIL_OCCURRENCE_TIME));
                results.setFreq(cursor.getString(FEEDBACK_DETAIL_FREQ));
                results.setStatus(cursor.getInt(FEEDBACK_DETAIL_STATUS));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return results;
    }
    /**
     * Returns the first row matching topicId with twenty fields, looked up by column name, so the
     * projection order below can change freely. getColumnIndexOrThrow throws
     * IllegalArgumentException for a name missing from the projection. The finally block closes
     * the cursor on that path too.
     */
    public static FeedbackModel getFeedbackByTopicId(Context context, String topicId) {
        FeedbackModel feedbackModel = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(FeedBackDBContract.FeedBack.URI,
                new String[]{
                        FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID,
                        FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_NAME,
                        FeedBackDBContract.FeedBack.COLUMN_FEEDBACK_TYPE,
                        FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID,
                        FeedBackDBContract.FeedBack.COLUMN_CONTENT,
                        FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_1,
                        FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_2,
                        FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_3,
                        FeedBackDBContract.FeedBack.COLUMN_MODULE,
                        FeedBackDBContract.FeedBack.COLUMN_SUBMODULE,
                        FeedBackDBContract.FeedBack.COLUMN_PHONE_NUMBER,
                        FeedBackDBContract.FeedBack.COLUMN_STATUS,
                        FeedBackDBContract.FeedBack.COLUMN_ERROR_ID,
                        FeedBackDBContract.FeedBack.COLUMN_OCCURRENCE_TIME,
                        FeedBackDBContract.FeedBack.COLUMN_TS,
                        FeedBackDBContract.FeedBack.RECORD_STATUS,
                        FeedBackDBContract.FeedBack.SUBMIT_TIMES,
                        FeedBackDBContract.FeedBack.COLUMN_IS_CHECKED,//17
                        FeedBackDBContract.FeedBack.COLUMN_FILE_SIZE,
                        FeedBackDBContract.FeedBack.COLUMN_FREQ
                }, FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + " = ?",
                new String[]{topicId},
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                feedbackModel = new FeedbackModel();
                feedbackModel.setAccountId(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID)));
                feedbackModel.setAccountName(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_NAME)));
                feedbackModel.setType(cursor.getInt(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_FEEDBACK_TYPE)));
                feedbackModel.setTopicId(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID)));
                feedbackModel.setContent(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_CONTENT)));
                feedbackModel.setMediaPath1(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_1)));
                feedbackModel.setMediaPath2(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_2)));
                feedbackModel.setMediaPath3(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_3)));
                feedbackModel.setModule(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_MODULE)));
                feedbackModel.setSubModule(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_SUBMODULE)));
                feedbackModel.setPhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_PHONE_NUMBER)));
                feedbackModel.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_STATUS)));
                feedbackModel.setErrorId(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_ERROR_ID)));
                feedbackModel.setOccurrenceTime(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_OCCURRENCE_TIME)));
                feedbackModel.setTs(cursor.getLong(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_TS)));
                feedbackModel.setRecordStatus(cursor.getInt(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.RECORD_STATUS)));
                feedbackModel.setSubmit_times(cursor.getInt(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.SUBMIT_TIMES)));
                // Any positive stored value counts as checked; 0 reads as false.
                feedbackModel.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_IS_CHECKED)) > 0);
                feedbackModel.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_FILE_SIZE)));
                feedbackModel.setFreq(cursor.getString(cursor.getColumnIndexOrThrow(FeedBackDBContract.FeedBack.COLUMN_FREQ)));

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return feedbackModel;
    }
    /**
     * Builds the values for insertFeedback. It leaves out _ID, data1, oss_filename, filename,
     * model, os_ver, sw_ver and app_ver_name, so an insert never sets those columns. Freq and
     * logpath are included only for question-type feedback.
     */
    public static ContentValues putFeedbackValues(FeedbackModel feedback) {
        ContentValues cv = new ContentValues();
        if (feedback.getType() == FeedBackDBContract.QUESTION_TYPE) {
            cv.put(FeedBackDBContract.FeedBack.COLUMN_FREQ, feedback.getFreq());
            cv.put(FeedBackDBContract.FeedBack.COLUMN_LOGPATH, feedback.getLogPath());
        }
        cv.put(FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID, feedback.getAccountId());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_NAME, feedback.getAccountName());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_FEEDBACK_TYPE, feedback.getType());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID, feedback.getTopicId());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_CONTENT, feedback.getContent());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_1, feedback.getMediaPath1());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_2, feedback.getMediaPath2());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_3, feedback.getMediaPath3());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MODULE, feedback.getModule());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_SUBMODULE, feedback.getSubModule());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_PHONE_NUMBER, feedback.getPhoneNumber());
        //FeedBackStatus
        cv.put(FeedBackDBContract.FeedBack.COLUMN_STATUS, feedback.getStatus());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_ERROR_ID, feedback.getErrorId());
        //OccurrenceTime
        cv.put(FeedBackDBContract.FeedBack.COLUMN_OCCURRENCE_TIME, feedback.getOccurrenceTime());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_TS, feedback.getTs());
        cv.put(FeedBackDBContract.FeedBack.RECORD_STATUS, feedback.getRecordStatus());
        cv.put(FeedBackDBContract.FeedBack.SUBMIT_TIMES, feedback.getSubmit_times());
        // Put as a boolean here; getFeedbackByTopicId reads it back as an integer compared with >
        // 0.
        cv.put(FeedBackDBContract.FeedBack.COLUMN_IS_CHECKED, feedback.isChecked());
        cv.put(FeedBackDBContract.FeedBack.COLUMN_FILE_SIZE, feedback.getFileSize());
        return cv;
    }


    //删除指定账号下的所有反馈
    public static int deleteFeedbackByAccountId(String accountId, Context context) {
        // Null or empty accountId returns -1 with no delete. Otherwise the result is the number of
        // deleted rows, which is 0 when the account has none.
        if (TextUtils.isEmpty(accountId)) {
            Log.e(TAG, "deleteFeedbackByTopicId: topicId is null");
            return -1;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String selection = FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID + " =?";
        String[] selectionArgs = new String[]{accountId};
        return contentResolver.delete(FeedBackDBContract.FeedBack.URI, selection, selectionArgs);
    }

    /**
     * Deletes every row carrying this topic id, not just the first; null or empty input returns -1
     * without touching the table.
     */
    public static int deleteFeedbackByTopicId(String topicId, Context context) {
        if (TextUtils.isEmpty(topicId)) {
            Log.e(TAG, "deleteFeedbackByTopicId: topicId is null");
            return -1;
        }
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.delete(FeedBackDBContract.FeedBack.URI, FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID
                + "=?", new String[]{topicId});
    }

    /**
     * 按topicIds 进行批量删除。
     */

    public static int deleteFeedbackByTopicIds(String[] topicIds, Context context) {
        // Null or empty arrays return -1. Otherwise there is one delete per id and the counts are
        // summed: [t1, t2] with one t1 row and no t2 row returns 1. A repeated id adds 0 the
        // second time.
        if (topicIds == null || topicIds.length == 0) {
            Log.e(TAG, "deleteFeedbackByTopicId: topicIds is null");
            return -1;
        }
        int delete = 0;
        for (String topicId: topicIds) {
            delete = delete + context.getContentResolver().delete(FeedBackDBContract.FeedBack.URI,
                    FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + "=?",
                    new String[]{topicId});
        }
        return delete;
    }

    /**
     * Only null is rejected here. Writes the status column alone on every row with this topic id
     * and returns the number of rows updated.
     */
    public static int updateFeedbackStatusByTopicId(Context context, String topicId, int status) {
        if (topicId == null) {
            Log.d(TAG, "updateFeedbackByTopicId: Empty TopicId");
            return -1;
        } else {
            Log.d(TAG, "updateFeedbackByTopicId: topicId=" + topicId + " ,status=" + status);
            ContentResolver contentResolver = context.getContentResolver();
            String selection = FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + " =? ";
            String[] args = new String[]{topicId};
            ContentValues values = new ContentValues();
            values.put(FeedBackDBContract.FeedBack.COLUMN_STATUS, status);
            return contentResolver.update(FeedBackDBContract.FeedBack.URI, values, selection, args);

        }
    }

    /**
     * Overwrites eight columns on every row with this topic id; a null argument is written as null
     * and clears the stored value. isChecked is stored as 1 or 0. Returns true when at least one
     * row matched.
     */
    public static boolean updateFeedbackByTopicId(Context context, String topicId, String content,
                                                  String mediaPath1, String mediaPath2, String mediaPath3,
                                                  String phoneNum, String occurrenceTime, String freq,
                                                  boolean isChecked) {
        ContentValues cv = new ContentValues();

        cv.put(FeedBackDBContract.FeedBack.COLUMN_CONTENT, content);
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_1, mediaPath1);
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_2, mediaPath2);
        cv.put(FeedBackDBContract.FeedBack.COLUMN_MEDIA_PATH_3, mediaPath3);
        cv.put(FeedBackDBContract.FeedBack.COLUMN_PHONE_NUMBER, phoneNum);

        cv.put(FeedBackDBContract.FeedBack.COLUMN_OCCURRENCE_TIME, occurrenceTime);
        cv.put(FeedBackDBContract.FeedBack.COLUMN_FREQ, freq);
        cv.put(FeedBackDBContract.FeedBack.COLUMN_IS_CHECKED, isChecked ? 1 : 0);

        //update by topicId
        String selection = FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + " = ?";
        String[] selectionArgs = new String[]{topicId};

        ContentResolver contentResolver = context.getContentResolver();
        int updateCnt = contentResolver.update(FeedBackDBContract.FeedBack.URI, cv, selection, selectionArgs);

        return updateCnt > 0;
    }

    static public Uri insertFeedback(FeedbackModel feedback, Context context) {
        // Returns null in three cases: a null topic id, a null result from the provider, or an
        // exception during insert. The exception is logged and swallowed, so callers only ever see
        // null; updateFeedBack counts only non-null results.
        if (feedback.getTopicId() == null) {
            Log.d(TAG, "InsertFeedback: Empty UserGuideFeedback");
            return null;
        }

        Uri insertUri = null;
        ContentResolver cr = context.getContentResolver();

        try {
            insertUri = cr.insert(FeedBackDBContract.FeedBack.URI, putFeedbackValues(feedback));
            if (insertUri != null) {
                Log.d(TAG, "Insert successful, URI: " + insertUri.toString());
            } else {
                Log.e(TAG, "Insert failed, URI is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred during insert", e);
        }

        return insertUri;
    }

    public static int updateFeedbackOssFiles(Context context, String topicId, String ossFileName) {
        // Sets only oss_filename on rows with this topic id. An empty id or name returns -1;
        // otherwise the result is the number of rows updated.
        if (TextUtils.isEmpty(topicId) || TextUtils.isEmpty(ossFileName)) {
            Log.e(TAG, "updateFeedbackOssFiles: Empty topicId or ossFiles");
            return -1;
        }
        String selection = FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + " =? ";
        String[] args = new String[]{topicId};
        ContentValues values = new ContentValues();
        values.put(FeedBackDBContract.FeedBack.OSS_FILENAME, ossFileName);
        return context.getContentResolver().update(FeedBackDBContract.FeedBack.URI, values, selection, args);
    }

    static public boolean linkedAccountIdToDB(Context context, List<String> topicIdLists, String accountId) {
        // A null or empty list counts as success. Otherwise each id is updated separately, with no
        // early stop. The result is true only when the summed row count equals the list size:
        // three ids where one matches no row give 2 and false.
        if (topicIdLists == null || topicIdLists.size() == 0) {
            return true;
        }

        Log.d(TAG, "linkedAccountId need To linked ItemsCount=" + topicIdLists.size() + " ,accountId=" + accountId);
        ContentResolver contentResolver = context.getContentResolver();
        int totalCount = 0;
        for (int curIndex = 0; curIndex < topicIdLists.size(); curIndex++) {
            ContentValues values = new ContentValues();
            values.put(FeedBackDBContract.FeedBack.COLUMN_ACCOUNT_ID, accountId);
            String selection = FeedBackDBContract.FeedBack.COLUMN_TOPIC_ID + " =? ";
            String[] args = new String[]{topicIdLists.get(curIndex)};
            int currentUpdatedCount = contentResolver.update(FeedBackDBContract.FeedBack.URI, values, selection, args);
            totalCount = totalCount + currentUpdatedCount;
        }
        Log.d(TAG, "linkedAccountId Success update itemCount=" + totalCount);
        return totalCount == topicIdLists.size();
    }

    /**
     * 先删除该账号下的本地反馈，再逐条插入服务端返回的反馈，返回插入成功的条数
     */
    public synchronized static int updateFeedBack(Context context, String accountId, ArrayList<FeedBackDetail.Detail> details) {
        //先清空accountId 下的所有数据
        int deleteRow = deleteFeedbackByAccountId(accountId, context);
        // Because the method is static synchronized, a second call waits until this
        // delete-then-insert pass ends, so two refreshes cannot interleave. deleteRow is -1 when
        // accountId is empty, and then nothing was deleted.
        Log.d(TAG, "updateFeedBack delete first. delete total deleteRow=" + deleteRow);

        int total = 0;
        // details must be non-null; updateRecordsFromServerToLocalDb calls this only with a
        // non-empty list.
        for (int index = 0; index < details.size(); index++) {
            FeedBackDetail.Detail detail = details.get(index);
            Log.d(TAG, "updateFeedBack detail=" + detail.getText() + " getRecordStatus =  " + detail.getRecordStatus());

            FeedbackModel feedbackModel = new FeedbackModel();
            feedbackModel.setContent(detail.getText());
            feedbackModel.setTopicId(detail.getId());
            feedbackModel.setStatus(detail.getStatus());
            feedbackModel.setAccountId(accountId);

            // A server record status of 0 is stored as 1, and any other value is kept as is: 0
            // becomes 1, 2 stays 2.
            int recordStatusCurrent = detail.getRecordStatus() == 0 ? 1 : detail.getRecordStatus();
            feedbackModel.setRecordStatus(recordStatusCurrent);
            // The occurrence time is stored as the string FeedBackUtils formats from the bug time,
            // while ts keeps the raw time value.
            feedbackModel.setOccurrenceTime(FeedBackUtils.formatDateWithSeconds(detail.getBugTime()));
            feedbackModel.setTs(detail.getTime());
            // Freq is stored as text, so 3 becomes "3". putFeedbackValues writes it only when the
            // type set on the next line is QUESTION_TYPE.
            feedbackModel.setFreq(String.valueOf(detail.getFreq()));
            feedbackModel.setType(FeedBackUtils.getCategory(detail.getCategory()));
            // Entries without a topic id are logged and skipped, not counted, which makes the
            // return value smaller than details.size().
            if (feedbackModel.getAccountId() != null && feedbackModel.getTopicId() != null) {
                Uri insertUri = insertFeedback(feedbackModel, context);
                Log.d(TAG, "insertFeedback: ---- uri = " + insertUri);
                if (insertUri != null) {
                    total++;
                }
            } else {
                Log.d(TAG, "updateFeedbackByAccountId: FAIL");
            }

        }
        // The count of inserts that returned a URI; the caller compares it with the list size to
        // judge success.
        return total;
    }

    public static void updateRecordsFromServerToLocalDb(final String accountId) {
        // A null account sends no request and therefore also skips linking.
        if (accountId == null) {
            return;
        }

        FeedBackQuery_Struct feedBack_request = new FeedBackQuery_Struct();
        feedBack_request.setAppid("5a74654e6f7465636f6c6c656374696f");
        feedBack_request.setAccount(accountId);

        FeedBackManager.getInstance().queryFeedbacks(feedBack_request, new IFeedBackResponseCallback() {
            @Override
            public void onSuccess(Object responseData) {
                FeedBackDetailResponse response = (FeedBackDetailResponse) responseData;
                final ArrayList<FeedBackDetail.Detail> details = response.getData().getDetails();
                // An empty account id passes the null check above but stops here, after the
                // response, so neither the local replace nor linking runs.
                if (TextUtils.isEmpty(accountId)) {
                    return;
                }
                // An empty or missing server list leaves local rows untouched, because the delete
                // inside updateFeedBack runs only when there is something to insert.
                if (details != null && details.size() != 0) {
                    int count = updateFeedBack(BaseApp.Companion.getBaseAppContext(), accountId, details);
                    // Success means every server entry became a local row.
                    if (details.size() == count) {
                        Log.d(TAG, "updateRecordsFromServerToLocalDb onSuccess---------------");
                    } else {
                        Log.e(TAG, "updateRecordsFromServerToLocalDb FAIL !!!!!!!");
                    }
                }
                // Linking runs after the replace, so the rows just inserted already carry
                // accountId and the unlinked query leaves them out.
                linkedAccountIdToServer(accountId);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // A failed query still links local unlinked rows, so linking does not depend on
                // the server list being fetched.
                linkedAccountIdToServer(accountId);
            }
        });
    }
}
