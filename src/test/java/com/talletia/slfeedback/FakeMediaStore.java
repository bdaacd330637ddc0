package com.talletia.slfeedback;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.FileInputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/** The phone's media store with the pictures a test put there: answers the _data and _id look-ups. */
public class FakeMediaStore extends ContentProvider {
    private static final Map<Uri, String> FILES = new HashMap<>();

    /** Registers an image file and returns its media store URI. */
    public static Uri add(String path) {
        if (FILES.isEmpty()) {
            Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        }
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(FILES.size() + 1));
        FILES.put(uri, path);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(path);
            } catch (java.io.IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    public static void clear() {
        FILES.clear();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Uri, String> e : FILES.entrySet()) {
            if (selection == null ? e.getKey().equals(uri) : e.getValue().equals(args[0])) {
                cursor.addRow(new Object[]{selection == null ? e.getValue() : e.getKey().getLastPathSegment()});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
