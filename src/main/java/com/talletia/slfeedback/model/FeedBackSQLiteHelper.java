/*
 * Opens the userguide.db database at schema version 2 and defines its two tables, feedback and
 * comment. For a fresh file, onCreate writes the full version 2 schema. onUpgrade therefore runs
 * only for files created at an older version, and it must add exactly the columns that onCreate
 * has and those files lack.
 */
package com.talletia.slfeedback.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.mars.xlog.Log;

public class FeedBackSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "FeedBackSQLiteHelper";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing files that store a lower
     * version. A new column then belongs both in onCreate and in a new oldVersion branch.
     */
    private static final int VERSION = 2;

    public FeedBackSQLiteHelper(Context context) {
        super(context, "userguide.db", null, VERSION);
        Log.d(TAG, "FeedBackSQLiteHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate enter.  FeedBack db start create");
        if (db == null) {
            Log.e(TAG, "onCreate enter.  SQLiteDatabase is null");
            return;
        }
        // Every fragment ends with a comma except the last, which closes the column list, so an
        // added column must keep that pattern or the CREATE statement fails.
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append("feedback(");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("account_id INTEGER,");
        sb.append("topic_id TEXT,");
        sb.append("type INTEGER,");
        sb.append("status INTEGER,");
        sb.append("record_status INTEGER,");
        sb.append("submit_times INTEGER,");
        sb.append("occurrence_time TEXT,");
        // LONG is not a SQLite type name; under SQLite's affinity rules it gives NUMERIC affinity,
        // which still stores whole-number timestamps as integers.
        sb.append("ts LONG,");
        sb.append("account_name TEXT,");
        sb.append("content TEXT,");
        sb.append("phone_number TEXT,");
        sb.append("module TEXT,");
        sb.append("sub_module TEXT,");
        sb.append("freq TEXT,");
        sb.append("media_path_1 TEXT,");
        sb.append("media_path_2 TEXT,");
        sb.append("media_path_3 TEXT,");
        sb.append("logpath TEXT,");
        sb.append("error_id TEXT,");
        sb.append("oss_filename TEXT,");
        sb.append("filename TEXT,");
        sb.append("app_ver_name TEXT,");
        sb.append("model TEXT,");
        sb.append("sw_ver TEXT,");
        sb.append("os_ver TEXT,");
        sb.append("data1 INTEGER,");
        sb.append("data2 INTEGER,");
        sb.append("data3 INTEGER,");
        sb.append("data4 TEXT,");
        sb.append("data5 TEXT,");
        sb.append("data6 TEXT,");
        sb.append("data7 TEXT,");
        sb.append("data8 TEXT,");
        sb.append("data9 TEXT,");
        sb.append("data10 TEXT,");
        sb.append("data11 TEXT,");
        sb.append("data12 TEXT,");
        // These two columns are the ones added in version 2, and their defaults of 0 match what
        // onUpgrade gives to rows that already exist.
        sb.append("is_checked INTEGER DEFAULT 0,");
        sb.append("file_size LONG DEFAULT 0)");
        db.execSQL(sb.toString());

        Log.i(TAG, "onCreate enter.  Comment db start create");
        sb = new StringBuilder("CREATE TABLE ");
        sb.append("comment(");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        // Here topic_id is INTEGER, whereas the feedback table declares its topic_id as TEXT.
        sb.append("topic_id INTEGER,");
        sb.append("content TEXT,");
        sb.append("type INTEGER,");
        sb.append("status INTEGER,");
        sb.append("time LONG,");
        sb.append("time_text TEXT,");
        sb.append("data1 INTEGER,");
        sb.append("data2 INTEGER,");
        sb.append("data3 INTEGER,");
        sb.append("data4 TEXT,");
        sb.append("data5 TEXT,");
        sb.append("data6 TEXT,");
        sb.append("data7 TEXT,");
        sb.append("data8 TEXT,");
        sb.append("data9 TEXT,");
        sb.append("data10 TEXT,");
        sb.append("data11 TEXT,");
        sb.append("data12 TEXT)");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade enter.  oldVersion=" + oldVersion + " ,newVersion=" + newVersion);
        // A version 1 file gets both columns, and SQLite fills its existing rows with each
        // column's default; a file already at version 2 skips this block.
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE feedback ADD COLUMN is_checked INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE feedback ADD COLUMN file_size LONG DEFAULT 0");
        }
    }
}
