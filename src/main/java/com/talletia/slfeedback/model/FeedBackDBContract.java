/*
 * Defines the names shared by the feedback storage: integer codes for feedback type, local send
 * status and server status, the content provider authority and database file name, and the table
 * and column names of two tables. FeedBackDataRepo builds its projections, selections and
 * ContentValues from these names and reaches the feedback table through FeedBack.URI. Renaming a
 * constant therefore changes the column names and URIs that repository code produces.
 */
package com.talletia.slfeedback.model;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 反馈信息数据库
 */
public final class FeedBackDBContract {
    /**
     * Values stored in the feedback table's type column. parseFeedbackModel and putFeedbackValues
     * treat QUESTION_TYPE (0) specially and handle every other value alike, so 1 takes the
     * non-question path.
     */
    public final static int QUESTION_TYPE = 0;
    public final static int SUGGESTION_TYPE = 1;
    //发送状态
    public static final int STATUS_STASH = 0;//暂存
    public static final int STATUS_SUBMITED = 1;//已发送
    public static final int STATUS_SUBMITTING = 2;//发送中
    public static final int STATUS_WAIT_WIFI_UPLOAD_FILE = 3;//等待WIFI上传文件
    public static final int STATUS_RETRY = 4;//稍后重试
    public static final int STATUS_WAIT_SUBMIT = 5;//等待提交
    /**
     * The local send status codes are not a dense range: they run 0 to 5 and then jump to 10. Code
     * that checks ranges or sizes arrays by these values has to allow for the gap.
     */
    public static final int STATUS_FAILURE = 10;//失败
    /**
     * Server-side status codes start at 1, not 0, so a status of 0 matches none of them.
     */
    public static final int SERVER_STATUS_UNTREATED = 1;//未处理
    public static final int SERVER_STATUS_REPLIED = 2;//已回复
    public static final int SERVER_STATUS_RESOLVED = 3;//已解决
    public static final int SERVER_STATUS_ACCEPTED = 4;//已接受
    public static final String AUTHORITY = "com.welvitor.zlife.fttr.slfeedback";
    public static final String DATABASE_NAME = "userguide.db";
    /**
     * Twelve generic columns, data1 to data12, shared by both tables through this interface;
     * FeedBackDataRepo reads data1 as the progress value.
     */
    public interface BaseCommon {
        String COLUMN_DATA1 = "data1";
        String COLUMN_DATA2 = "data2";
        String COLUMN_DATA3 = "data3";
        String COLUMN_DATA4 = "data4";
        String COLUMN_DATA5 = "data5";
        String COLUMN_DATA6 = "data6";
        String COLUMN_DATA7 = "data7";
        String COLUMN_DATA8 = "data8";
        String COLUMN_DATA9 = "data9";
        String COLUMN_DATA10 = "data10";
        String COLUMN_DATA11 = "data11";
        String COLUMN_DATA12 = "data12";
    }

    /**
     * Feedback table. _ID comes from BaseColumns and the dataN names come from BaseCommon, so both
     * are reachable as FeedBack._ID and FeedBack.COLUMN_DATA1.
     */
    public static final class FeedBack implements BaseColumns, BaseCommon {
        public static final String TABLE_NAME = "feedback";
        public static final String COLUMN_ACCOUNT_NAME = "account_name";
        public static final String COLUMN_ACCOUNT_ID = "account_id";
        /**
         * Every query, insert, update and delete in FeedBackDataRepo goes through this URI.
         */
        public static Uri URI = Uri.parse("content://" + AUTHORITY + "/feedback");
        /**
         * 反馈类型
         */
        public static final String COLUMN_FEEDBACK_TYPE = "type";
        public static final String COLUMN_TOPIC_ID = "topic_id";
        public static final String COLUMN_CONTENT = "content";
        public static final String COLUMN_MODULE = "module";
        public static final String COLUMN_SUBMODULE = "sub_module";
        public static final String COLUMN_PHONE_NUMBER = "phone_number";
        /**
         * 反馈状态
         */
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR_ID = "error_id";
        public static final String COLUMN_OCCURRENCE_TIME = "occurrence_time";
        public static final String COLUMN_TS = "ts";
        public static final String COLUMN_LOGPATH = "logpath";
        public static final String COLUMN_MEDIA_PATH_1 = "media_path_1";
        public static final String COLUMN_MEDIA_PATH_2 = "media_path_2";
        public static final String COLUMN_MEDIA_PATH_3 = "media_path_3";
        public static final String MODEL = "model";
        public static final String COLUMN_FREQ = "freq";
        public static final String OS_VER = "os_ver";
        public static final String SW_VER = "sw_ver";
        public static final String APP_VER_NAME = "app_ver_name";//app版本
        public static final String OSS_FILENAME = "oss_filename";//oss上传返回的文件名
        public static final String FILENAME = "filename";
        public static final String COLUMN_IS_CHECKED = "is_checked";//是否选中
        public static final String COLUMN_FILE_SIZE = "file_size";//文件体积
        /**
         * 该字段表示是否在服务器上创建了反馈记录
         */
        public static final String RECORD_STATUS = "record_status";
        /**
         * 失败重试次数
         */
        public static final String SUBMIT_TIMES = "submit_times";

    }

    /**
     * Comment table with its own URI; its topic_id and content column names are the same strings
     * as in FeedBack.
     */
    public static final class Comment implements BaseColumns, BaseCommon {
        public static final String TABLE_NAME = "comment";
        public static final String COLUMN_TOPIC_ID = "topic_id";
        public static final String COLUMN_CONTENT = "content";
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/comment");
        public static final String TIME = "time";
        public static final String TIME_TEXT = "time_text";
        public static final String STATUS = "status";
        public static final String TYPE = "type";
    }
}
