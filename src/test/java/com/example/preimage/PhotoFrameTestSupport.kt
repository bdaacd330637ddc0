/*
 * Gives the photo frame tests a common starting point and helpers for time and media. reset clears
 * the globalData fields the activities read, registers a fresh media store provider and pauses the
 * choreographer. Tests then write files under nasDir or register them with addMedia, and move time
 * forward with run. reset runs before each test, so state that an earlier test left in globalData
 * or MediaManager does not carry over.
 */
package com.example.preimage

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import com.example.media.MediaManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import standin.MediaStoreProvider

/** Test helper: a fresh photo frame state and media store, files in Download/nas/upload/, and the main looper run in small steps. */
object PhotoFrameTestSupport {
    /**
     * This is a getter, so the path is rebuilt on every access from the external storage directory
     * of the current test run.
     */
    val nasDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "nas/upload")

    fun reset() {
        installMediaStore()
        // Source "nas" with index 0 makes a slideshow started without other setup show the first
        // Download/nas/upload item.
        globalData.dataPhotos = emptyList(); globalData.showPhotosIndex = 0; globalData.dataSource = "nas"
        globalData.clickImageItem = false; globalData.nasDataImageMap.clear()
        // frames only when the clock moves, so the endless slideshow does not spin inside idle()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** Registers the host's media store (standin.MediaStoreProvider) for this test and starts MediaManager afresh. */
    @JvmStatic
    fun installMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Sets MediaManager's static mediaStore field to null through reflection, so it does not
        // keep a store from an earlier test instead of the provider registered just above.
        MediaManager::class.java.getDeclaredField("mediaStore").apply { isAccessible = true }.set(null, null)
    }

    /** Adds [file] to the media store as an image or, by [mime], a video, [added] in seconds; returns its id. */
    @JvmStatic
    @JvmOverloads
    fun addMedia(file: File, mime: String, taken: Long? = null, added: Long? = null): String {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The table is picked by MIME prefix: "video/mp4" goes to the video table, and "image/png"
        // or any other type goes to the images table.
        val uri = resolver.insert(if (mime.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(FileColumns.DATA, file.path); put(FileColumns.DISPLAY_NAME, file.name)
                // When taken is null, DATE_TAKEN is stored as null.
                put(FileColumns.MIME_TYPE, mime); put(FileColumns.DATE_TAKEN, taken)
            })!!
        // DATE_ADDED is written by a second update after the insert, and only when added is given.
        if (added != null) resolver.update(uri, ContentValues().apply { put(FileColumns.DATE_ADDED, added) }, null, null)
        // The id is the last segment of the returned row URI, so a row URI ending in "/5" gives
        // "5".
        return uri.lastPathSegment!!
    }

    /** Writes small PNG photos (any image name) and short video stand-ins (any other name). */
    fun files(dir: File, vararg names: String): List<File> = names.map { n ->
        File(dir, n).apply {
            parentFile!!.mkdirs()
            // Only names ending in ".mp4" get 64 zero bytes. Every other name, even "notes.txt",
            // gets a real 8×6 PNG.
            if (n.endsWith(".mp4")) writeBytes(ByteArray(64))
            else outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Time moves in 50 ms looper steps, and integer division drops any remainder. run(4100) runs
     * 82 steps, which is 4100 ms, while run(30) runs nothing.
     */
    fun run(ms: Long) = repeat((ms / 50).toInt()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
}
