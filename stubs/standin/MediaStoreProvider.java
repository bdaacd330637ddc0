// Stand-in for Android's media provider (the system's MediaStore, absent under Robolectric): images and videos
// kept in SQLite with their files under external storage (RELATIVE_PATH + DISPLAY_NAME), opened for reading and
// writing, queried, updated and deleted with their files, each change announced; the Files collection
// (content://media/<volume>/file) is the same rows. A host registers it for the "media" authority.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper is given no database name, so the rows live in memory only and are gone with
        // the provider, while the platform MediaStore keeps its database across restarts.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                        + " _display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0,"
                        + " _size INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, date_added INTEGER,"
                        + " date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                        + " width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO, from content://media/<volume>/<images|video>/media[/id];
     * MEDIA_TYPE_NONE from content://media/<volume>/file[/id], the Files collection of every row.
     */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && "file".equals(segments.get(1))) {
            return FileColumns.MEDIA_TYPE_NONE;
        }
        if (segments.size() < 3 || !("images".equals(segments.get(1)) || "video".equals(segments.get(1)))) {
            throw new IllegalArgumentException("unknown media uri " + uri);
        }
        return "images".equals(segments.get(1)) ? FileColumns.MEDIA_TYPE_IMAGE : FileColumns.MEDIA_TYPE_VIDEO;
    }

    /** Whether the uri names one item (.../media/<id> or .../file/<id>). */
    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > (mediaType(uri) == FileColumns.MEDIA_TYPE_NONE ? 2 : 3);
    }

    private static String where(Uri uri, String selection) {
        String where = (mediaType(uri) == FileColumns.MEDIA_TYPE_NONE ? "1" : "media_type = ?")
                + (isItem(uri) ? " AND _id = ?" : "");
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    /** The values of where(uri, selection): the media type, the id of an item uri, then the selection's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (mediaType(uri) != FileColumns.MEDIA_TYPE_NONE) {
            args.add(String.valueOf(mediaType(uri)));
        }
        if (isItem(uri)) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(FileColumns.MEDIA_TYPE, mediaType(uri));
        // Nothing checks the relative path or the display name here, so a second insert with the
        // same name gets the same file; the platform MediaStore refuses folders outside the
        // standard ones for the media type and makes a clashing name unique by adding a number.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File dir = new File(Environment.getExternalStorageDirectory(), relative == null ? "" : relative);
            row.put(MediaStore.MediaColumns.DATA,
                    new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getAbsolutePath());
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        // the file's album (bucket) is its folder
        row.put(FileColumns.BUCKET_ID, file.getParent().hashCode());
        row.put(FileColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        long id = helper.getWritableDatabase().insert("files", null, row);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(isItem(uri)
                ? Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))) : uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Duration, width and height keep whatever the caller put in, because nothing reads them
        // from the files here; the platform MediaStore fills them by scanning the file.
        SQLiteDatabase db = helper.getWritableDatabase();
        // sizes and times follow the files, as the provider learns them when a file is closed
        try (Cursor rows = db.query("files", new String[]{"_id", "_data"}, where(uri, null), args(uri, null),
                null, null, null)) {
            while (rows.moveToNext()) {
                File file = new File(rows.getString(1));
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                if (file.exists()) {
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                }
                db.update("files", values, "_id = ?", new String[]{rows.getString(0)});
            }
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        return builder.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the row changes and no change is announced, while the platform MediaStore also
        // moves the file when its path or name changes and notifies observers.
        return helper.getWritableDatabase().update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Uri> deleted = new ArrayList<>();
        try (Cursor rows = db.query("files", new String[]{"_data", "media_type", "_id"}, where(uri, selection),
                args(uri, selectionArgs), null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
                String volume = uri.getPathSegments().get(0);
                deleted.add(ContentUris.withAppendedId(rows.getInt(1) == FileColumns.MEDIA_TYPE_VIDEO
                        ? MediaStore.Video.Media.getContentUri(volume)
                        : MediaStore.Images.Media.getContentUri(volume), rows.getLong(2)));
            }
        }
        int count = db.delete("files", where(uri, selection), args(uri, selectionArgs));
        for (Uri item : deleted) {
            getContext().getContentResolver().notifyChange(item, null);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor rows = helper.getReadableDatabase().query("files", new String[]{"_data"}, where(uri, null),
                args(uri, null), null, null, null)) {
            if (!rows.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(rows.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** An item's MIME type (what ContentResolver.loadThumbnail opens it as). */
    @Override
    public String getType(Uri uri) {
        // A collection uri gives null here, where the platform MediaStore answers with the
        // collection's directory MIME type.
        if (!isItem(uri)) {
            return null;
        }
        try (Cursor rows = helper.getReadableDatabase().query("files", new String[]{"mime_type"}, where(uri, null),
                args(uri, null), null, null, null)) {
            return rows.moveToFirst() ? rows.getString(0) : null;
        }
    }
}
