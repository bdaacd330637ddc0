/*
 * Persists video download records in a local SQLite table, one row per VideoDownloadBean. Every
 * write goes through convertObject, which maps each bean field to a column. query() rebuilds beans
 * from those same columns, so the two must stay in step when a field is added. Update and delete
 * match rows by the videoId column, and this class never sets the autoincrement id. The database
 * handle is opened once in the constructor and reused by every data method.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.qiniudownload.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.videolan.libijk.VideoDownloadBean;

/**
 * 七牛云云录像下载数据库帮助类
 */
public class QiNiuVideoDownloadDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on existing installs, which drops the table and every saved
     * record.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Also used as the database file name passed to SQLiteOpenHelper.
     */
    private static final String TABLE_NAME = "qiniuvideodownload";

    //备份条目ID
    private static final String _ID = "id";
    //视频Id(视频的唯一性识别)
    private static final String VIDEO_ID = "videoId";
    //视频类型
    private static final String VIDEO_TYPE = "videoType";
    //本地视频的路径
    private static final String VIDEO_PATH = "videoPath";
    //视频的URL
    private static final String VIDEO_URL = "videoUrl";
    //视频的时长
    private static final String DURATION = "duration";
    //视频文件对应图的访问路径
    private static final String PIC_URL = "picUrl";
    /**
     * The constant is OID but the column it names is devId; convertObject and query both use the
     * constant, so they agree.
     */
    private static final String OID = "devId";
    //码流
    private static final String STREAM = "stream";
    //备份时间
    private static final String DOWNLOAD_TIME = "downloadTime";
    //下载文件的本地路径
    private static final String DOWNLOAD_FILE_PATH = "downloadFilePath";
    //文件对应图的本地路径
    private static final String PIC_FILE_PATH = "picFilePath";
    //备份开始时间
    private static final String START_TIME = "startTime";
    //用户名
    private static final String USERNAME = "username";
    //帧率
    private static final String FPS = "fps";
    //设备MAC地址
    private static final String ETH_MAC = "ethMac";
    //视频加密方式
    private static final String ENCRYPT_MODE = "encryptMode";
    //图片加密方式
    private static final String PIC_ENCRYPT_MODE = "picEncryptMode";
    //设备密钥
    private static final String SESSION_KEY = "sessionKey";
    //图片密钥
    private static final String PIC_SESSION_KEY = "picSessionKey";
    //下载云视频ID
    private static final String CLOUD_VIDEO_DOWNLOAD_ID = "cloudVideoDownloadId";
    //下载状态
    private static final String DOWNLOAD_STATE = "downloadState";
    //下载进度
    private static final String DOWNLOAD_PROGRESS = "downloadProgress";
    //下载的视频大小
    private static final String DOWNLOAD_VIDEO_SIZE = "downloadVideoSize";

    /**
     * Opened once in the constructor and kept for the helper's lifetime; insert, update, delete,
     * query and the list methods all use it.
     */
    private final SQLiteDatabase db;

    public QiNiuVideoDownloadDBHelper(Context context){
        super(context, TABLE_NAME, null, DATABASE_VERSION);
        // The first open creates the table through onCreate, so the schema exists before any
        // method below runs.
        db = getReadableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Types here are SQLite affinities, so a text value such as a videoId containing an
        // underscore is stored as text even in the INTEGER column.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                "(" +
                _ID + " INTEGER primary key autoincrement," +
                VIDEO_ID + " INTEGER," +
                VIDEO_TYPE + " INTEGER," +
                VIDEO_PATH + " TEXT," +
                VIDEO_URL + " TEXT," +
                DURATION + " REAL," +
                START_TIME + " TEXT," +
                PIC_URL + " TEXT," +
                OID + " TEXT," +
                STREAM + " TEXT," +
                DOWNLOAD_TIME + " INTEGER," +
                DOWNLOAD_FILE_PATH +" TEXT," +
                PIC_FILE_PATH + " TEXT," +
                USERNAME + " TEXT," +
                FPS + " INTEGER," +
                ETH_MAC + " TEXT," +
                ENCRYPT_MODE + " INTEGER," +
                PIC_ENCRYPT_MODE + " INTEGER," +
                SESSION_KEY + " TEXT," +
                PIC_SESSION_KEY + " TEXT," +
                CLOUD_VIDEO_DOWNLOAD_ID + " INTEGER," +
                DOWNLOAD_STATE + " INTEGER," +
                DOWNLOAD_PROGRESS + " INTEGER," +
                DOWNLOAD_VIDEO_SIZE + " INTEGER" +
                ')');
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating discards all download records rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insert(VideoDownloadBean bean){

        ContentValues values = convertObject(bean);
        // No check for an existing videoId is made, so inserting the same video twice gives two
        // rows, and later update or delete calls affect both.
        db.insert(TABLE_NAME, null, values);
    }

    public void update(VideoDownloadBean bean){
        ContentValues values = convertObject(bean);
        // Every column is overwritten from the bean, not just state or progress, and a videoId
        // matching no row changes nothing.
        db.update(TABLE_NAME, values, VIDEO_ID + "=?", new String[]{String.valueOf(bean.getVideoId())});
    }

    public void delete(VideoDownloadBean bean){
        db.delete(TABLE_NAME, VIDEO_ID + "=?", new String[]{String.valueOf(bean.getVideoId())});
    }

    private ContentValues convertObject(VideoDownloadBean bean) {
        // The id column is left out so SQLite assigns it on insert and an update never changes it.
        ContentValues values = new ContentValues();
        values.put(VIDEO_ID, bean.getVideoId());
        values.put(VIDEO_TYPE, bean.getVideoType());
        values.put(VIDEO_PATH, bean.getVideoPath());
        values.put(VIDEO_URL, bean.getDownloadUrl());
        values.put(DURATION, bean.getDuration());
        values.put(START_TIME, bean.getStartTime());
        values.put(PIC_URL, bean.getPicUrl());
        values.put(OID, bean.getOid());
        values.put(STREAM, bean.getStream());
        values.put(DOWNLOAD_TIME, bean.getDownloadTime());
        values.put(DOWNLOAD_FILE_PATH, bean.getDownloadFilePath());
        values.put(PIC_FILE_PATH, bean.getPicFilePath());
        values.put(USERNAME, bean.getUserName());
        values.put(FPS, bean.getFps());
        values.put(ETH_MAC, bean.getEthMac());
        values.put(ENCRYPT_MODE, bean.getEncryptMode());
        values.put(PIC_ENCRYPT_MODE, bean.getPicEncryptMode());
        values.put(SESSION_KEY, bean.getSessionKey());
        values.put(PIC_SESSION_KEY, bean.getPicSessionKey());
        values.put(CLOUD_VIDEO_DOWNLOAD_ID, bean.getCloudVideoDownloadId());
        values.put(DOWNLOAD_STATE, bean.getDownloadState());
        values.put(DOWNLOAD_PROGRESS, bean.getDownloadProgress());
        values.put(DOWNLOAD_VIDEO_SIZE, bean.getVideoSize());
        return values;
    }

    /**
     * Range is suppressed because getColumnIndex returns -1 only for a column missing from the
     * table, and every name read below is created in onCreate.
     */
    @SuppressLint("Range")
    public ArrayList<VideoDownloadBean> query(){
        ArrayList<VideoDownloadBean> list = new ArrayList<>();
        // No selection or ordering is given, so all rows come back in whatever order SQLite
        // returns.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null , null);
        // An empty table yields an empty list, never null.
        if (cursor != null && cursor.getCount() > 0){
            while (cursor.moveToNext()){
                VideoDownloadBean bean = new VideoDownloadBean();
                bean.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
                bean.setVideoType(cursor.getInt(cursor.getColumnIndex(VIDEO_TYPE)));
                bean.setVideoPath(cursor.getString(cursor.getColumnIndex(VIDEO_PATH)));
                bean.setDownloadUrl(cursor.getString(cursor.getColumnIndex(VIDEO_URL)));
                bean.setDuration(cursor.getDouble(cursor.getColumnIndex(DURATION)));
                bean.setStartTime(cursor.getString(cursor.getColumnIndex(START_TIME)));
                bean.setPicUrl(cursor.getString(cursor.getColumnIndex(PIC_URL)));
                bean.setOid(cursor.getString(cursor.getColumnIndex(OID)));
                bean.setStream(cursor.getString(cursor.getColumnIndex(STREAM)));
                bean.setDownloadTime(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_TIME)));
                bean.setDownloadFilePath(cursor.getString(cursor.getColumnIndex(DOWNLOAD_FILE_PATH)));
                bean.setPicFilePath(cursor.getString(cursor.getColumnIndex(PIC_FILE_PATH)));
                bean.setUserName(cursor.getString(cursor.getColumnIndex(USERNAME)));
                bean.setFps(cursor.getInt(cursor.getColumnIndex(FPS)));
                bean.setEthMac(cursor.getString(cursor.getColumnIndex(ETH_MAC)));
                bean.setEncryptMode(cursor.getInt(cursor.getColumnIndex(ENCRYPT_MODE)));
                bean.setPicEncryptMode(cursor.getInt(cursor.getColumnIndex(PIC_ENCRYPT_MODE)));
                bean.setSessionKey(cursor.getString(cursor.getColumnIndex(SESSION_KEY)));
                bean.setPicSessionKey(cursor.getString(cursor.getColumnIndex(PIC_SESSION_KEY)));
                bean.setCloudVideoDownloadId(cursor.getInt(cursor.getColumnIndex(CLOUD_VIDEO_DOWNLOAD_ID)));
                bean.setDownloadState(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE)));
                bean.setDownloadProgress(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_PROGRESS)));
                bean.setVideoSize(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_VIDEO_SIZE)));
                list.add(bean);
            }
        }
        // The cursor is closed only after every bean has been built from it.
        if (cursor != null){
            cursor.close();
        }
        return list;
    }


    public void insertList(ArrayList<VideoDownloadBean> list){
        //开启事务
        db.beginTransaction();
        // All inserts share one transaction, so they are committed together at
        // setTransactionSuccessful and endTransaction instead of one commit per row; an empty list
        // commits nothing.
        for (VideoDownloadBean bean : list){
            ContentValues values = convertObject(bean);
            db.insert(TABLE_NAME, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteList(ArrayList<VideoDownloadBean> list){
        //开启事务
        db.beginTransaction();
        for (VideoDownloadBean bean : list){
            // Each bean deletes every row with its videoId, all inside the one transaction
            // committed below.
            db.delete(TABLE_NAME, VIDEO_ID + "=?", new String[]{String.valueOf(bean.getVideoId())});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
