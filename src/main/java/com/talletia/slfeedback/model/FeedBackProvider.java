/*
 * Exposes the feedback and comment tables of FeedBackSQLiteHelper through a ContentProvider. A
 * static UriMatcher turns each URI into one of four codes. Delete handles both the table and
 * single-row forms, insert and query accept only the table forms, and update ignores anything
 * else. Each write that changes at least one row calls notifyChange, and query registers its
 * cursor on its URI so observers can re-read. onCreate must build mDbHelper first, because delete,
 * insert, query and update all dereference it.
 */
package com.talletia.slfeedback.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

public class FeedBackProvider extends ContentProvider {

    private static final String TAG = "FeedBackProvider";
    /**
     * Shared by all instances and filled once by the static block below; a URI that matches no
     * pattern yields UriMatcher.NO_MATCH, which reaches the default branches.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private FeedBackSQLiteHelper mDbHelper;
    private static final int FEEDBACK = 0;  // whole feedback table
    private static final int FEEDBACK_ITEM = 1; // single feedback row by id
    private static final int COMMENT = 2;
    private static final int COMMENT_ITEM = 3;

    static {
        // The "#" patterns match only a numeric last segment, so a path of feedback/5 maps to
        // FEEDBACK_ITEM, while feedback/abc matches nothing.
        uriMatcher.addURI("com.welvitor.zlife.fttr.slfeedback", "feedback", FEEDBACK);
        uriMatcher.addURI("com.welvitor.zlife.fttr.slfeedback", "feedback/#", FEEDBACK_ITEM);
        uriMatcher.addURI("com.welvitor.zlife.fttr.slfeedback", "comment", COMMENT);
        uriMatcher.addURI("com.welvitor.zlife.fttr.slfeedback", "comment/#", COMMENT_ITEM);
    }


    @Override
    public int delete(Uri uri, @Nullable String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db == null) {
            Log.e(TAG, "delete Error: DB is null ");
            return 0;
        }

        int delNum = 0;
        switch (uriMatcher.match(uri)) {
            case FEEDBACK:
                delNum = db.delete("feedback", selection,
                        selectionArgs);
                break;
            case FEEDBACK_ITEM:
                // parseId reads the last path segment as a long, so feedback/5 becomes "_id = 5";
                // any selection and selectionArgs from the caller are ignored for item URIs.
                String deleteId = "_id = " + ContentUris.parseId(uri);
                delNum = db.delete("feedback", deleteId, null);
                break;
            case COMMENT:
                delNum = db.delete("comment", selection,
                        selectionArgs);
                break;
            case COMMENT_ITEM:
                String comDeleteId = "_id = " + ContentUris.parseId(uri);
                delNum = db.delete("comment", comDeleteId, null);
                break;
            default:
                throw new SQLException("Delete Error Uri: " + uri);
        }
        // Observers are told only when rows were actually removed, using the URI exactly as given,
        // which for a single-row delete is the item URI.
        if (delNum > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return delNum;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, @Nullable ContentValues values) {
        Log.d(TAG, "insertData: insert");
        // A null or empty ContentValues returns null before the database is opened.
        if (values == null || values.size() == 0) {
            Log.e(TAG, "insertData: no values");
            return null;
        }

        Uri insertUri = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db == null) {
            Log.e(TAG, "insert Error: DB is null ");
            return null;
        }

        long insertId = 0;
        // Only the table URIs insert; an item URI such as feedback/5 falls to the default branch
        // and throws.
        switch (uriMatcher.match(uri)) {
            case FEEDBACK:
                insertId = db.insert("feedback", null, values);
                break;
            case COMMENT:
                insertId = db.insert("comment", null, values);
                break;
            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, hence the positive check. On success the
        // row id is appended, so inserting into feedback with a new id of 12 both notifies and
        // returns feedback/12.
        if (insertId > 0) {
            insertUri = ContentUris.withAppendedId(uri, insertId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate: ");
        // Only constructs the helper; the database file is opened on the first getReadableDatabase
        // or getWritableDatabase call.
        mDbHelper = new FeedBackSQLiteHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, @Nullable String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db == null) {
            Log.d(TAG, "query Error: DB is null ");
            return null;
        }

        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case FEEDBACK:
                cursor = db.query("feedback", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case COMMENT:
                cursor = db.query("comment", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            default:
                throw new SQLException("Error Uri when query:" + uri);
        }
        // Registers the cursor on the query URI so that later notifyChange calls for that URI can
        // reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, @Nullable ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db == null) {
            Log.w(TAG, "update Error: DB is null ");
            return 0;
        }

        int updatedRow = 0;
        // With no default branch, an unmatched or item URI leaves updatedRow at 0 and returns it
        // without throwing, unlike the other methods.
        switch (uriMatcher.match(uri)) {
            case FEEDBACK:
                updatedRow = db.update("feedback", values, selection, selectionArgs);
                break;
            case COMMENT:
                updatedRow = db.update("comment", values, selection, selectionArgs);
                break;
        }
        if (updatedRow > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRow;
    }

}
