package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

import java.io.File;

/**
 * What the device does and Robolectric doesn't, for the camera runs (@Config(shadows = ...)): the media scanner
 * answers each path with its media-provider uri (indexing a new file), and a TextureView has its texture, as the
 * hardware renderer makes it when the view is drawn; the stand-in player decodes nothing, so its frame is blank.
 */
public final class DeviceStandIns {
    private DeviceStandIns() {
    }

    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = null;
                Uri base = path.matches("(?i).*\\.(jpg|jpeg|png)$")
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                try (Cursor cursor = context.getContentResolver().query(base, new String[]{"_id"}, "_data = ?",
                        new String[]{path}, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(base, cursor.getLong(0));
                    } else if (cursor != null && new File(path).exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, path);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
                        uri = context.getContentResolver().insert(base, values);
                    }
                }
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @Implementation
        protected boolean isAvailable() {
            return true;
        }
    }
}
