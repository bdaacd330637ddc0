/*
 * Supplies Robolectric shadows and a microphone source so that camera code needing device
 * behaviour runs on the JVM. Tests list Scanner, Decoder and Texture in their shadow configuration
 * and call microphone() before any recording starts. Each piece works on its own; the only state
 * any of them keeps is the path a Decoder remembers between setDataSource and getFrameAtTime.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextureView;

import java.io.File;
import java.util.Arrays;

/**
 * What the device does and Robolectric doesn't, for the camera runs (@Config(shadows = ...)): the media scanner
 * answers each path with its media-provider uri (indexing a new file), and a TextureView has its texture, as the
 * hardware renderer makes it when the view is drawn; the stand-in player decodes nothing, so its frame is blank.
 * microphone() makes the microphone hear silence in real time; the video decoder gives a blank frame of an existing
 * file that no test gave a frame of (its size unknown: 320x180).
 */
public final class DeviceStandIns {
    private DeviceStandIns() {
    }

    public static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps for as long as the requested bytes last at the record's sample rate,
                    // at two bytes per sample: 3200 bytes at 16000 Hz sleep 3200 * 1000 / 32000 =
                    // 100 ms.
                    Thread.sleep(size * 1000L / (2L * record.getSampleRate()));
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes so the reading thread can stop without
                    // an exception.
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (byte) 0);
                return size;
            }
        });
    }

    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = null;
                // Paths ending in jpg, jpeg or png, in any case, go to the images table;
                // everything else goes to the video table.
                Uri base = path.matches("(?i).*\\.(jpg|jpeg|png)$")
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                try (Cursor cursor = context.getContentResolver().query(base, new String[]{"_id"}, "_data = ?",
                        new String[]{path}, null)) {
                    // An existing row for the path gives its uri. Otherwise a row is inserted only
                    // when the file is on disk, and a missing file leaves the uri null.
                    if (cursor != null && cursor.moveToFirst()) {
                        uri = ContentUris.withAppendedId(base, cursor.getLong(0));
                    } else if (cursor != null && new File(path).exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, path);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
                        uri = context.getContentResolver().insert(base, values);
                    }
                }
                // The callback runs once per path, in order, with a null uri when nothing was
                // found or inserted.
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Decoder extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            // The path is kept so getFrameAtTime can tell whether the source is a real file.
            this.path = path;
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Bitmap frame = super.getFrameAtTime(timeUs, option);
            // A frame a test registered wins. A blank 320x180 frame is made only when none was
            // given and the path names an existing regular file, so a missing file still gives
            // null.
            return frame != null || path == null || !new File(path).isFile() ? frame
                    : Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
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
