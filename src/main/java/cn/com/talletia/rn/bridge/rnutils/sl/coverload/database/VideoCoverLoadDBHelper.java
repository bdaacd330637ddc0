/*
 * SQLite store, at database version 1, with one row per video path holding its type and cover
 * file. All access methods are synchronized on the helper, so threads sharing one instance take
 * turns. The database is opened lazily by getWritableDatabase or getReadableDatabase on first use.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;

/**
 * Keeps the cover file made for each video, one row per video path.
 */
public class VideoCoverLoadDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "video_cover.db";
    private static final String TABLE = "video_cover";
    private static final String VIDEO_PATH = "videoPath";
    private static final String VIDEO_TYPE = "videoType";
    private static final String COVER_PATH = "coverPath";

    public VideoCoverLoadDBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // videoPath is the primary key, which is what lets insert replace a row and lets the
        // lookups find a single row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + VIDEO_PATH + " TEXT PRIMARY KEY, "
                + VIDEO_TYPE + " TEXT, " + COVER_PATH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the video, or updates its row when it is there already. */
    public synchronized void insert(CoverBean bean) {
        ContentValues values = new ContentValues();
        values.put(VIDEO_PATH, bean.getVideoPath());
        values.put(VIDEO_TYPE, bean.getVideoType());
        values.put(COVER_PATH, bean.getCoverPath());
        // CONFLICT_REPLACE deletes the old row and writes a new one, so any column not set here
        // would be lost; all three are set.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void update(CoverBean bean) {
        ContentValues values = new ContentValues();
        values.put(COVER_PATH, bean.getCoverPath());
        // Changes only the cover path. A video with no row stays without one, because update adds
        // no rows.
        getWritableDatabase().update(TABLE, values, VIDEO_PATH + " = ?", new String[]{bean.getVideoPath()});
    }

    /** The cover file of the video, or "" when none was made. */
    public synchronized String queryCoverPath(String videoPath) {
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COVER_PATH}, VIDEO_PATH + " = ?",
                new String[]{videoPath}, null, null, null)) {
            // Both a missing row and a NULL cover end in "".
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return "";
    }
}
