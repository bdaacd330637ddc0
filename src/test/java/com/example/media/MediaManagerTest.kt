/*
 * Exercises the MediaManager object against the media store that PhotoFrameTestSupport installs
 * before each test. Rows added with addMedia are listed, filtered, grouped into albums,
 * thumbnailed, described and deleted, and a listener is told of changes after a delay.
 * MediaManager.init is called after the rows are added, and one test checks that a query before
 * init throws. ImageDecoderFdShadow is configured so thumbnails and originals decode from file
 * descriptors.
 */
package com.example.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Base64
import com.example.preimage.PhotoFrameTestSupport
import com.example.preimage.PhotoFrameTestSupport.addMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageDecoderFdShadow::class])
class MediaManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * First file PhotoFrameTestSupport.files returns for the path under the app's external files
     * folder.
     */
    private fun file(path: String) = PhotoFrameTestSupport.files(app.getExternalFilesDir(null)!!, path)[0]

    /**
     * Turns a result's base64 field back into a Bitmap so tests can check the returned image's
     * width.
     */
    private fun decode(result: Map<String, Any?>) =
        Base64.decode(result["base64"] as String, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun ids(list: List<Map<String, Any?>>) = list.map { it["id"] }

    /**
     * The hashCode of the folder path, the value MediaManager reports, as a string, for an album's
     * id.
     */
    private fun bucket(dir: String) = File(app.getExternalFilesDir(null), dir).path.hashCode()

    @Before
    fun setUp() = PhotoFrameTestSupport.installMediaStore()

    @Test
    fun listsShowsDescribesAndDeletesMedia() {
        val photo = addMedia(file("DCIM/a.png"), "image/png", taken = 5_000L, added = 5)
        val video = addMedia(file("DCIM/v.mp4"), "video/mp4", added = 9)
        MediaManager.init(app)

        val photos = MediaManager.getPhotos("ALL")
        // Newest first by added: the video added at 9 comes before the photo added at 5.
        assertEquals(listOf(video, photo), ids(photos))
        assertEquals("a.png", photos[1]["name"])
        assertEquals("5000", photos[1]["dateCreated"])
        assertEquals("content://media/external/file/$photo", photos[1]["uri"])
        // One DCIM album counting both rows, naming the first photo and first video ids.
        assertEquals(listOf(mapOf("name" to "DCIM", "id" to bucket("DCIM").toString(), "count" to "2", "imageCount" to "1",
            "videoCount" to "1", "firstVideoId" to video, "firstId" to photo)), MediaManager.getAlbums("ALL"))
        assertTrue(decode(MediaManager.getThumbnail("IMAGE", photo, mapOf("kind" to 3))).width > 0)
        assertEquals(mapOf("width" to "8", "height" to "6"), MediaManager.getMetadata("IMAGE", photo, listOf("DIMENSION")))
        assertTrue(decode(MediaManager.getOriginal("IMAGE", photo)).width > 0)

        // 99 matches no row, so one of the two ids is deleted and 1 is returned.
        assertEquals(1, MediaManager.deletePhotos(listOf(photo, "99")))
        assertEquals(listOf(video), ids(MediaManager.getPhotos("ALL")))
    }

    @Test
    fun videoMetadataAndOriginalComeFromTheVideoFile() {
        val video = addMedia(file("DCIM/v.mp4"), "video/mp4")
        DataSource.setFileDescriptorTransform { _, _ -> "v.mp4" }
        val source = DataSource.toDataSource("v.mp4")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_LOCATION, "-15.4213+048.4133+001.580/")
        ShadowMediaMetadataRetriever.addFrame(source, -1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        MediaManager.init(app)

        assertEquals(mapOf("playableDuration" to "3000", "width" to "640", "height" to "480",
            "location" to mapOf("latitude" to "-15.4213", "longitude" to "+048.4133")),
            MediaManager.getMetadata("VIDEO", video, listOf("DURATION", "DIMENSION", "LOCATION")))
        assertEquals(4, decode(MediaManager.getOriginal("VIDEO", video)).width)
    }

    @Test
    fun photoFiltersSelectRowsAndLeaveOutNasUploadsAndEmptyFiles() {
        val p1 = addMedia(file("DCIM/p1.png"), "image/png", taken = 1_000L, added = 4)
        val p2 = addMedia(file("Pictures/p2.png"), "image/png", added = 3)
        val v1 = addMedia(file("DCIM/v1.mp4"), "video/mp4", taken = 5_000L, added = 2)
        val nas = addMedia(file("Download/nas/upload/n.png"), "image/png", added = 1)
        val empty = addMedia(file("DCIM/e.png").apply { writeBytes(ByteArray(0)) }, "image/png", added = 0)
        MediaManager.init(app)

        // The nas upload and the zero-byte row are left out, and the rest come in added order 4,
        // 3, 2.
        assertEquals(listOf(p1, p2, v1), ids(MediaManager.getPhotos("ALL")))
        assertEquals(listOf(p1, p2), ids(MediaManager.getPhotos("IMAGE")))
        assertEquals(listOf(v1), ids(MediaManager.getPhotos("VIDEO")))
        assertEquals(emptyList<Any>(), MediaManager.getPhotos("AUDIO"))
        // from is exclusive, to inclusive; a row without DATE_TAKEN is matched by DATE_ADDED (seconds)
        assertEquals(listOf(p2), ids(MediaManager.getPhotos("ALL", mapOf("fromTime" to 1_000L, "toTime" to "3000"))))
        // The result keeps list order, p1 before v1, not the order of the ids given.
        assertEquals(listOf(p1, v1), ids(MediaManager.getPhotos("ALL", mapOf("ids" to listOf(v1, p1)))))
        assertEquals(listOf(p2), ids(MediaManager.getPhotos("ALL", mapOf("names" to listOf("p2.png")))))
        assertEquals(listOf(p2), ids(MediaManager.getPhotos("ALL", mapOf("albumNames" to listOf("Pictures")))))
        assertEquals(listOf(p1, v1), ids(MediaManager.getPhotos("ALL", mapOf("albumIds" to listOf(bucket("DCIM"))))))
        // include names the fields; the upload and size rules apply only with "uri" and "size"
        val some = MediaManager.getPhotos("ALL", mapOf("include" to listOf("id", "name")))
        assertEquals(listOf(p1, p2, v1, nas, empty), ids(some))
        assertEquals(setOf("id", "name"), some[0].keys)
        // Only DCIM and Pictures are albums; the folder holding only the upload is not listed.
        assertEquals(listOf("DCIM", "Pictures"), MediaManager.getAlbums("ALL").map { it["name"] })
    }

    @Test
    fun listenersGetOneCallAfterTheDebounce() {
        MediaManager.init(app)
        // The looper of the handler inside MediaManager's private mediaStore, reached by
        // reflection, which the delayed change messages run on.
        val looper = (MediaManager::class.java.getDeclaredField("mediaStore").apply { isAccessible = true }
            .get(MediaManager) as MediaStoreRetriever).handler.looper
        val calls = mutableListOf<Map<String, Map<String, Any?>?>>()
        MediaManager.addPhotoListener("frame", object : IMediaStore.PhotoListener {
            override fun onChange(change: Map<String, Map<String, Any?>?>) { calls.add(change) }
        })
        // Idles the looper, moves the shadow clock by ms and idles again, so a message due by then
        // runs.
        val wait = { ms: Long -> shadowOf(looper).idle(); ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); shadowOf(looper).idle() }
        val a = addMedia(file("DCIM/a.png"), "image/png")
        val b = addMedia(file("DCIM/b.mp4"), "video/mp4")
        wait(999)
        assertEquals(0, calls.size)
        // At 999 ms nothing is delivered; one more millisecond reaches 1000 and both rows arrive
        // in a single call keyed by id.
        wait(1)
        assertEquals(listOf(setOf(a, b)), calls.map { it.keys })
        assertEquals("b.mp4", calls[0][b]!!["name"])

        MediaManager.deletePhotos(listOf(a))
        wait(1000)
        // A deleted row is reported under its id with a null value.
        assertEquals(mapOf(a to null), calls[1])

        MediaManager.removePhotoListener("frame")
        addMedia(file("DCIM/c.png"), "image/png")
        wait(1000)
        // After removePhotoListener the new row brings no call, so the count stays 2.
        assertEquals(2, calls.size)
    }

    @Test
    fun callsBeforeInitAndUnknownItemsFailOrGiveEmptyResults() {
        // Before init the lateinit property is unset, so the first query throws
        // UninitializedPropertyAccessException.
        assertTrue(runCatching { MediaManager.getPhotos("ALL") }.exceptionOrNull() is UninitializedPropertyAccessException)
        MediaManager.init(app)
        // Id 42 matches no row and AUDIO is not handled, so each call gives an empty map, an empty
        // list or 0.
        assertEquals(emptyMap<String, Any?>(), MediaManager.getThumbnail("IMAGE", "42", null))
        assertEquals(emptyMap<String, Any?>(), MediaManager.getThumbnail("AUDIO", "42", null))
        assertEquals(emptyMap<String, Any?>(), MediaManager.getMetadata("IMAGE", "42", listOf("DIMENSION", "LOCATION")))
        assertEquals(emptyMap<String, Any?>(), MediaManager.getOriginal("VIDEO", "42"))
        assertEquals(0, MediaManager.deletePhotos(listOf("42")))
        assertEquals(emptyList<Any>(), MediaManager.getAlbums("AUDIO"))
    }

    @Test
    fun anImageIsSavedOnAFreshInstallAndAFailedSaveSaysSo() {
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // A fresh install has no media folder yet; the save still succeeds and the bitmap reads
        // back at width 4 by its name.
        assertTrue(MediaUtil.save2FilesDir(app, image, "a"))
        assertEquals(4, MediaUtil.getBitmapFromFilesDir(app, "a")!!.width)
        File(app.filesDir, "media/b.jpg").mkdirs() // a folder where the file should go
        // The save returns false instead of throwing.
        assertFalse(MediaUtil.save2FilesDir(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "b"))
    }
}
