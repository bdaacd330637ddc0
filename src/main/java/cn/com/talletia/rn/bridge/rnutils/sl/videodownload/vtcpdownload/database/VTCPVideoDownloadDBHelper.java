/*
 * Stores download records in a single SQLite table, one row per VTCPVideoBean, through one
 * database handle opened in the constructor and shared by every method. convertObject turns a bean
 * into column values for insert, insertList and update, and query turns each row back into a bean,
 * so the two mappings must list the same columns. Rows are matched by videoId for delete and
 * update, and the autoincrement id column is never read into a bean. The two list methods wrap
 * their work in one transaction so each batch commits together.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.vtcpdownload.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.vtcpdownload.bean.VTCPVideoBean;

import java.util.ArrayList;

public class VTCPVideoDownloadDBHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "vtcpvideodownload";
    private static final String _ID = "id";
    private static final String USERNAME = "username"; //用户名
    private static final String DEV_ID = "devId"; //设备id
    private static final String VIDEO_ID = "videoId"; //视频id
    private static final String VIDEO_TYPE = "videoType"; //视频类型
    private static final String VIDEO_DOWNLOAD_PATH = "videoDownloadPath"; //录像下载地址
    private static final String VIDEO_START_TIME = "videoStartTime"; //录像开始时间，时间戳
    private static final String VIDEO_END_TIME = "videoEndTime"; // 结束时间，时间戳
    private static final String DOWNLOAD_TIME = "downloadTime"; //开始录像下载时间，时间戳
    private static final String DOWNLOAD_INSTANCE = "downloadInstance"; //下载实例
    private static final String DOWNLOAD_STATUS = "downloadState"; //下载状态
    private static final String LAST_DOWNLOAD_STATUS = "lastDownloadState"; //最新下载状态
    private static final String DOWNLOAD_PROGRESS = "downloadProgress"; //下载进度
    private static final String LAST_DOWNLOAD_PROGRESS = "lastDownloadProgress"; //最新的下载进度
    private static final String DOWNLOAD_VIDEO_SIZE = "downloadVideoSize"; //当前已下载视频大小
    private static final String TRANS_PROTOCOL = "transProtocol"; //传输协议
    private static final String DOWNLOAD_TYPE = "downloadType"; //下载类型
    private static final String SPEED = "speed";
    private static final String USE_TLS = "useTLS"; //是否启用TLS
    private static final String VERIFY_CA = "verifyCA"; //是否验证CA
    private static final String START_TIME = "startTime"; //开始录像时间
    private static final String URL_TYPE = "urlType"; //url类型
    private static final String URL_INTERFACE = "urlInterface";
    private static final String ETH_MAC = "ethMac"; //mac地址
    private static final String PIC_URL = "picUrl"; //图片对应的url
    private static final String PIC_DOWNLOAD_PATH = "picDownloadPath"; //图片的下载地址
    private static final String PIC_ENCRYPT_MODE = "picEncryptMode"; //图片的加密模式
    private static final String PIC_SESSION_KEY = "picSessionKey"; //图片适配的sessionKey
    private static final String PIC_IS_DOWNLOADED = "picIsDownloaded"; //图片是否下载完成
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops the
     * table and every saved record with it.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * This handle is opened once in the constructor and reused for every read and write; only
     * onCreate and onUpgrade work on the handle passed in by SQLiteOpenHelper.
     */
    private final SQLiteDatabase db;

    /**
     * Building the helper opens the database at once; when no database file exists yet,
     * SQLiteOpenHelper runs onCreate during getReadableDatabase, so the table exists before any
     * other method runs. The database file has the same name as the table.
     */
    public VTCPVideoDownloadDBHelper(Context context) {
        super(context, "vtcpvideodownload", null, DATABASE_VERSION);
        db = this.getReadableDatabase();
    }

    /**
     * Maps every bean field to its column by name and leaves out the id, which SQLite assigns on
     * insert; a field missing here would be stored as NULL on insert and read back as 0 or null by
     * query.
     */
    private ContentValues convertObject(VTCPVideoBean videoBean) {
        ContentValues values = new ContentValues();
        values.put(USERNAME, videoBean.getUserName());
        values.put(DEV_ID, videoBean.getDevId());
        values.put(VIDEO_ID, videoBean.getVideoId());
        values.put(VIDEO_TYPE, videoBean.getVideoType());
        values.put(VIDEO_DOWNLOAD_PATH, videoBean.getVideoDownloadPath());
        values.put(VIDEO_START_TIME, videoBean.getVideoStartTime());
        values.put(VIDEO_END_TIME, videoBean.getVideoEndTime());
        values.put(DOWNLOAD_TIME, videoBean.getDownloadTime());
        values.put(DOWNLOAD_INSTANCE, videoBean.getDownloadInstance());
        values.put(DOWNLOAD_STATUS, videoBean.getDownloadState());
        values.put(LAST_DOWNLOAD_STATUS, videoBean.getLastDownloadState());
        values.put(DOWNLOAD_PROGRESS, videoBean.getDownloadProgress());
        values.put(LAST_DOWNLOAD_PROGRESS, videoBean.getLastDownloadProgress());
        values.put(DOWNLOAD_VIDEO_SIZE, videoBean.getDownloadVideoSize());
        values.put(TRANS_PROTOCOL, videoBean.getTransProtocol());
        values.put(DOWNLOAD_TYPE, videoBean.getDownloadType());
        values.put(SPEED, videoBean.getSpeed());
        values.put(USE_TLS, videoBean.getUseTLS());
        values.put(VERIFY_CA, videoBean.getVerifyCA());
        values.put(START_TIME, videoBean.getStartTime());
        values.put(URL_TYPE, videoBean.getUrlType());
        values.put(URL_INTERFACE, videoBean.getUrlInterface());
        values.put(ETH_MAC, videoBean.getEthMac());
        values.put(PIC_URL, videoBean.getPicUrl());
        values.put(PIC_DOWNLOAD_PATH, videoBean.getPicDownloadPath());
        values.put(PIC_ENCRYPT_MODE, videoBean.getPicEncryptMode());
        values.put(PIC_SESSION_KEY, videoBean.getPicSessionKey());
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and query turns any nonzero
        // value back into true.
        values.put(PIC_IS_DOWNLOADED, videoBean.isPicIsDownloaded() ? 1 : 0);
        return values;
    }

    /**
     * Deletes the rows for each bean inside one transaction; marking the transaction successful
     * before endTransaction is what commits the deletes, and without that call they would be
     * rolled back.
     */
    public void deleteList(ArrayList<VTCPVideoBean> list) {
        db.beginTransaction();
        for (VTCPVideoBean videoBean : list) {
            String whereClause =  VIDEO_ID + "=?";
            // String.valueOf turns a null videoId into the text "null", which matches only rows
            // that hold that literal text and not rows whose videoId is NULL.
            String[] whereArgs = {String.valueOf(videoBean.getVideoId())};
            db.delete(TABLE_NAME, whereClause, whereArgs);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds one new row per bean in a single transaction; nothing checks for an existing videoId,
     * so inserting the same bean twice leaves two rows that later deletes and updates hit
     * together.
     */
    public void insertList(ArrayList<VTCPVideoBean> list) {
        db.beginTransaction();
        for (VTCPVideoBean videoBean : list) {
            ContentValues values = convertObject(videoBean);
            db.insert(TABLE_NAME, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes this statement do nothing when the table is already there; ints and
        // longs both map to INTEGER, and the boolean flag is kept as INTEGER 0 or 1.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                _ID + " INTEGER primary key autoincrement," +
                USERNAME + " TEXT," +
                DEV_ID + " TEXT," +
                VIDEO_ID + " TEXT," +
                VIDEO_TYPE + " INTEGER," +
                VIDEO_DOWNLOAD_PATH + " TEXT," +
                VIDEO_START_TIME + " INTEGER," +
                VIDEO_END_TIME + " INTEGER," +
                DOWNLOAD_TIME + " INTEGER," +
                DOWNLOAD_INSTANCE + " INTEGER," +
                DOWNLOAD_STATUS + " INTEGER," +
                LAST_DOWNLOAD_STATUS + " INTEGER," +
                DOWNLOAD_PROGRESS + " INTEGER," +
                LAST_DOWNLOAD_PROGRESS + " INTEGER," +
                DOWNLOAD_VIDEO_SIZE + " INTEGER," +
                TRANS_PROTOCOL + " INTEGER," +
                DOWNLOAD_TYPE + " INTEGER," +
                SPEED + " INTEGER," +
                USE_TLS + " INTEGER," +
                VERIFY_CA + " INTEGER," +
                START_TIME + " INTEGER," +
                URL_TYPE + " TEXT," +
                URL_INTERFACE + " TEXT," +
                ETH_MAC + " TEXT," +
                PIC_URL + " TEXT," +
                PIC_DOWNLOAD_PATH + " TEXT," +
                PIC_ENCRYPT_MODE + " INTEGER," +
                PIC_SESSION_KEY + " TEXT," +
                PIC_IS_DOWNLOADED + " INTEGER" +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with all stored records and rebuilds it empty, whatever the old and new
        // version numbers are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * SuppressLint covers getColumnIndex, which can return -1; every column name looked up here is
     * created by onCreate, so each lookup finds its column.
     */
    @SuppressLint("Range")
    public ArrayList<VTCPVideoBean> query(String where) {
        ArrayList<VTCPVideoBean> list = new ArrayList<>();
        // Reads every column of every row with no selection or ordering, so the list holds all
        // stored records in the order SQLite returns them.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        // An empty table skips the loop and yields an empty list rather than null.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                VTCPVideoBean downloadVideoBean = new VTCPVideoBean();
                downloadVideoBean.setUserName(cursor.getString(cursor.getColumnIndex(USERNAME)));
                downloadVideoBean.setDevId(cursor.getString(cursor.getColumnIndex(DEV_ID)));
                downloadVideoBean.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
                downloadVideoBean.setVideoType(cursor.getInt(cursor.getColumnIndex(VIDEO_TYPE)));
                downloadVideoBean.setVideoDownloadPath(cursor.getString(cursor.getColumnIndex(VIDEO_DOWNLOAD_PATH)));
                downloadVideoBean.setVideoStartTime(cursor.getInt(cursor.getColumnIndex(VIDEO_START_TIME)));
                downloadVideoBean.setVideoEndTime(cursor.getInt(cursor.getColumnIndex(VIDEO_END_TIME)));
                downloadVideoBean.setDownloadTime(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_TIME)));
                downloadVideoBean.setDownloadInstance(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_INSTANCE)));
                downloadVideoBean.setDownloadState(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS)));
                downloadVideoBean.setLastDownloadState(cursor.getInt(cursor.getColumnIndex(LAST_DOWNLOAD_STATUS)));
                downloadVideoBean.setDownloadProgress(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_PROGRESS)));
                downloadVideoBean.setLastDownloadProgress(cursor.getInt(cursor.getColumnIndex(LAST_DOWNLOAD_PROGRESS)));
                downloadVideoBean.setDownloadVideoSize(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_VIDEO_SIZE)));
                downloadVideoBean.setTransProtocol(cursor.getInt(cursor.getColumnIndex(TRANS_PROTOCOL)));
                downloadVideoBean.setDownloadType(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_TYPE)));
                downloadVideoBean.setSpeed(cursor.getInt(cursor.getColumnIndex(SPEED)));
                downloadVideoBean.setUseTLS(cursor.getInt(cursor.getColumnIndex(USE_TLS)));
                downloadVideoBean.setVerifyCA(cursor.getInt(cursor.getColumnIndex(VERIFY_CA)));
                downloadVideoBean.setStartTime(cursor.getLong(cursor.getColumnIndex(START_TIME)));
                downloadVideoBean.setUrlType(cursor.getString(cursor.getColumnIndex(URL_TYPE)));
                downloadVideoBean.setUrlInterface(cursor.getString(cursor.getColumnIndex(URL_INTERFACE)));
                downloadVideoBean.setEthMac(cursor.getString(cursor.getColumnIndex(ETH_MAC)));
                downloadVideoBean.setPicUrl(cursor.getString(cursor.getColumnIndex(PIC_URL)));
                downloadVideoBean.setPicDownloadPath(cursor.getString(cursor.getColumnIndex(PIC_DOWNLOAD_PATH)));
                downloadVideoBean.setPicEncryptMode(cursor.getInt(cursor.getColumnIndex(PIC_ENCRYPT_MODE)));
                downloadVideoBean.setPicSessionKey(cursor.getString(cursor.getColumnIndex(PIC_SESSION_KEY)));
                downloadVideoBean.setPicIsDownloaded(cursor.getInt(cursor.getColumnIndex(PIC_IS_DOWNLOADED)) != 0);
                list.add(downloadVideoBean);
            }
        }
        // The cursor is closed whether or not any rows were read, so it is not left open after the
        // list is built.
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Removes every row whose videoId equals the bean's, including duplicates left by repeated
     * inserts; if no row matches, nothing is removed and no error is raised.
     */
    public void delete(VTCPVideoBean downloadVideoBean) {
        String whereClause =  VIDEO_ID + "=?";
        String[] whereArgs = {String.valueOf(downloadVideoBean.getVideoId())};
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    public void insert(VTCPVideoBean videoBean) {
        ContentValues values = convertObject(videoBean);
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Rewrites every column of each row with the bean's videoId, using the full value set from
     * convertObject; if no row matches, nothing is written and no row is inserted.
     */
    public void update(VTCPVideoBean videoBean) {
        ContentValues values = convertObject(videoBean);
        String whereClause = VIDEO_ID + "=?";
        String[] whereArgs = {String.valueOf(videoBean.getVideoId())};
        db.update(TABLE_NAME, values, whereClause, whereArgs);
    }
}
