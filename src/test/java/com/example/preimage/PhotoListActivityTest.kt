/*
 * Tests the photo grid in PhotoListActivity: how it lays out items from globalData.dataPhotos, how
 * the title menu switches between the nas and local sources, and how a tapped item goes back to
 * PreImageActivity as the next slide. A test opens the list either directly or through
 * openListFromSlideshow. That helper keeps the paused slideshow's controller, so the test can
 * restart it and check what it shows. Thumbnail decoding runs with ImageDecoderFdShadow installed.
 */
package com.example.preimage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.media.ImageDecoderFdShadow
import com.example.preimage.PhotoFrameTestSupport.addMedia
import com.example.preimage.PhotoFrameTestSupport.files
import com.example.preimage.PhotoFrameTestSupport.nasDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageDecoderFdShadow::class])
class PhotoListActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PhotoFrameTestSupport.reset()

    private fun Activity.view(id: Int) = findViewById<View>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Runs the looper for one 50 ms step first, so the grid can lay out and bind. It throws if
     * position i has no bound view holder.
     */
    private fun Activity.cell(i: Int) = PhotoFrameTestSupport.run(50).let { findViewById<RecyclerView>(R.id.recycler_view) }
        .findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.imageViewItem)

    /** Opens the slideshow, pauses it and opens the list from its list button, as a user does. */
    private fun openListFromSlideshow(): Pair<ActivityController<PreImageActivity>, Activity> {
        val frame = Robolectric.buildActivity(PreImageActivity::class.java).setup()
        frame.get().view(R.id.icon_collect).performClick()
        // The list starts from the exact intent that the slideshow's list button fired, so any
        // extras in it reach PhotoListActivity. Pausing and stopping the frame matches the
        // slideshow moving to the background.
        val intent = shadowOf(frame.get()).nextStartedActivity
        frame.pause().stop()
        return frame to Robolectric.buildActivity(PhotoListActivity::class.java, intent).setup().get()
    }

    @Test
    fun gridShowsTheSourceInFiveColumnsAndTheMenuSwitchesToAnEmptyLocalStore() {
        files(nasDir, "a.jpg", "b.png", "c.mp4")
        Robolectric.buildActivity(PreImageActivity::class.java).setup()
        // Polls for up to about ten seconds (201 checks, 50 ms apart) until all three files are in
        // nasDataImageMap. The grid is built only after that.
        for (i in 0..200) if (globalData.nasDataImageMap.size < 3) Thread.sleep(50)
        val list = Robolectric.buildActivity(PhotoListActivity::class.java).setup().get()
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(3, grid.adapter!!.itemCount)
        // Each of the five columns is widthPixels / 5 wide. The cell's width plus its left offset
        // on both sides must fill the column, so on a 320 px screen width + 2·left is 64.
        assertEquals(app.resources.displayMetrics.widthPixels / 5, list.cell(0).width + 2 * list.cell(0).left)
        // The order of dataPhotos is not fixed here, so the photo's position is found by name
        // rather than assumed.
        val photo = globalData.dataPhotos.indexOfFirst { it["name"] != "c.mp4" }
        assertNotNull(list.cell(photo).drawable)
        assertEquals("家庭存储照片和视频", list.text(R.id.title))
        assertEquals(View.VISIBLE, list.view(R.id.icon_data_nas).visibility)

        list.view(R.id.title).performClick()
        assertEquals(View.VISIBLE, list.view(R.id.menu).visibility)
        list.view(R.id.select_local).performClick()
        assertEquals(View.INVISIBLE, list.view(R.id.menu).visibility)
        assertEquals("本地照片和视频", list.text(R.id.title))
        assertEquals(View.VISIBLE, list.view(R.id.icon_data_local).visibility)
        assertEquals(View.VISIBLE, list.view(R.id.noDataText).visibility)
        // The local store is empty because reset registered a fresh provider and this test added
        // nothing to it.
        assertEquals(0, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        list.view(R.id.title).performClick()
        list.view(R.id.select_nas).performClick()
        assertEquals(View.INVISIBLE, list.view(R.id.noDataText).visibility)
        assertEquals(3, list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun aTappedItemIsTheOneTheSlideshowShowsNext() {
        files(nasDir, "a.jpg", "b.png", "c.mp4")
        val (frame, list) = openListFromSlideshow()
        // The video's grid position is looked up by name, because the load order is not asserted.
        val video = globalData.dataPhotos.indexOfFirst { it["name"] == "c.mp4" }
        list.cell(video).performClick()
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)

        // Restart and resume bring back the paused slideshow. It must now show the picked video's
        // name, with one of the two texture views visible.
        frame.restart().resume()
        assertEquals("c.mp4", frame.get().findViewById<TextView>(R.id.img_name).text.toString())
        assertTrue(listOf(frame.get().textureView1!!, frame.get().textureView2!!).any { it.visibility == View.VISIBLE })
    }

    @Test
    fun aPickFromAnotherSourceAfterAnEmptyStartShowsThePickedItem() {
        // These files are registered only in the media store, outside nasDir, so the nas source
        // the list opens with is empty.
        val store = app.getExternalFilesDir("DCIM")!!
        files(store, "x.png", "y.png").forEach { addMedia(it, "image/png") }
        val (frame, list) = openListFromSlideshow()
        assertEquals(View.VISIBLE, list.view(R.id.noDataText).visibility)
        list.view(R.id.title).performClick()
        list.view(R.id.select_local).performClick()
        assertNotNull(list.cell(0).drawable)
        list.cell(0).performClick()

        frame.restart().resume()
        // After the switch, dataPhotos holds the local items, and cell 0 was dataPhotos[0]. So the
        // slideshow must show that item's name.
        assertEquals(globalData.dataPhotos[0]["name"], frame.get().findViewById<TextView>(R.id.img_name).text.toString())
    }

    @Test
    fun aLargePhotosThumbnailIsDecodedSmall() {
        val big = File(nasDir, "big.png").apply { parentFile!!.mkdirs() }
        big.outputStream().use { Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // compressImageToBase64 returns Base64 text. Decoded back, the 2048×1536 source must come
        // out at most 1024 pixels wide.
        val thumb = Base64.decode(globalData.compressImageToBase64(big.path), Base64.DEFAULT)
        assertTrue(BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width <= 1024)
    }
}
