/*
 * Tests the slideshow in PreImageActivity: which files of a source it lists, how long each slide
 * stays and how slides cross-fade, the controls that a tap shows and that hide again, play and
 * pause, the list and close buttons, video playback once a surface arrives, and how large photos
 * are decoded for display. Every test starts from reset and moves time with run, so all timings
 * are looper milliseconds, not wall time.
 */
package com.example.preimage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.preimage.PhotoFrameTestSupport.files
import com.example.preimage.PhotoFrameTestSupport.nasDir
import com.example.preimage.PhotoFrameTestSupport.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PreImageActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PhotoFrameTestSupport.reset()

    private fun start(): PreImageActivity {
        val intent = Intent("com.example.preimage.action.PHOTO_FRAME").setPackage(app.packageName)
        // Before launching, checks that the PHOTO_FRAME action resolves to PreImageActivity in the
        // manifest, so the launch path is tested as well as the class.
        assertEquals(PreImageActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(PreImageActivity::class.java, intent).setup().get()
    }

    private fun PreImageActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun names() = globalData.dataPhotos.map { it["name"] }

    @Test
    fun slideshowCrossFadesTheNasItemsEveryFourSecondsAndATapShowsTheControls() {
        files(nasDir, "a.jpg", "b.png", "c.mp4", "notes.txt")
        val frame = start()
        // notes.txt is left out of the list even though it exists as a file; only images and
        // videos are kept.
        assertEquals(setOf("a.jpg", "b.png", "c.mp4"), names().toSet())
        assertEquals(names()[0], frame.text(R.id.img_name))
        // At 2000 ms the test is halfway through a 4000 ms slide. Progress should be near 50 and
        // both image views half faded, which is why the windows are 30..70 and 0.3..0.7.
        run(2000)
        val bar = frame.findViewById<ProgressBar>(R.id.progressBar).progress
        assertTrue("progress $bar", bar in 30..70)
        assertTrue(frame.imageView2!!.alpha in 0.3f..0.7f && frame.imageView1!!.alpha in 0.3f..0.7f)
        // The total is now 4100 ms, 100 ms past the first 4000 ms slide, so the second item must
        // be showing and the header hidden again.
        run(2100)
        assertEquals(names()[1], frame.text(R.id.img_name))
        assertEquals(View.INVISIBLE, frame.findViewById<View>(R.id.headerBox).visibility)

        frame.findViewById<View>(R.id.main).performClick()
        assertEquals(View.VISIBLE, frame.findViewById<View>(R.id.headerBox).visibility)
        assertEquals(View.VISIBLE, frame.findViewById<View>(R.id.switch_btn).visibility)
        // Three transitions of 4000 ms each make 12000 ms, plus 300 ms of margin.
        run(12_300) // the controls stay for three transitions
        assertEquals(View.INVISIBLE, frame.findViewById<View>(R.id.switch_btn).visibility)
    }

    @Test
    fun playPauseHoldsTheSlideListOpensThePickerAndCloseEnds() {
        files(nasDir, "a.jpg", "b.png")
        val frame = start()
        frame.findViewById<View>(R.id.main).performClick()
        frame.findViewById<View>(R.id.switch_btn).performClick()
        // After the tap the button shows the start label, meaning the show is held. Ten seconds
        // without a name change then confirm the pause.
        assertEquals(frame.getString(R.string.icon_start), frame.text(R.id.icon_start))
        run(10_000)
        assertEquals(names()[0], frame.text(R.id.img_name))
        frame.findViewById<View>(R.id.switch_btn).performClick()
        assertEquals(frame.getString(R.string.icon_pause), frame.text(R.id.icon_start))
        // Once resumed, the next change comes after one full 4000 ms slide, so 4100 ms is enough.
        run(4100)
        assertEquals(names()[1], frame.text(R.id.img_name))

        frame.findViewById<View>(R.id.icon_collect).performClick()
        assertEquals(PhotoListActivity::class.java.name, shadowOf(frame).nextStartedActivity.component!!.className)
        frame.findViewById<View>(R.id.icon_close).performClick()
        assertTrue(frame.isFinishing)
    }

    @Test
    fun localSourceShowsTheMediaStoreAndAnEmptySourceShowsNothing() {
        globalData.dataSource = "local"
        val frame = start()
        // With the local source and an empty store, no name is shown and animSet never starts,
        // even after 5000 ms.
        assertEquals("", frame.text(R.id.img_name))
        run(5000)
        assertEquals(false, frame.animSet.isStarted)

        // Clearing dataPhotos makes the next start load again, this time finding the one local
        // image just added.
        globalData.dataPhotos = emptyList()
        PhotoFrameTestSupport.addMedia(files(app.getExternalFilesDir("DCIM")!!, "local.png")[0], "image/png")
        assertEquals("local.png", start().text(R.id.img_name))
    }

    @Test
    fun aVideoWhoseSurfaceComesAgainPlaysAgain() {
        val video = files(nasDir, "c.mp4")[0]
        // Registers a 3000 ms duration for the video's path, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        // Every created shadow player is set to EMULATE, so it follows the real player's state
        // rules.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val frame = start()
        for (view in listOf(frame.textureView1!!, frame.textureView2!!))
            // Both texture views receive a surface, as happens when the surface comes back after
            // it was lost.
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 8, 8)
        assertTrue(frame.surfaceController2.mediaPlayer!!.isPlaying)
    }

    @Test
    fun eachTransitionRunsOnlyItsOwnFadesAndProgress() {
        files(nasDir, "a.jpg", "b.png", "c.png")
        val frame = start()
        run(4100)
        // After one transition animSet holds exactly three child animations, with nothing left
        // over from an earlier slide.
        assertEquals(3, frame.animSet.childAnimations.size)
    }

    @Test
    fun aLargePhotoIsShownFromAScreenSizedDecode() {
        java.io.File(nasDir, "big.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The first item is shown in surfaceController2's image view. Its bitmap must be narrower
        // than the 2048-pixel source.
        val shown = (start().surfaceController2.imageView!!.drawable as BitmapDrawable).bitmap
        assertTrue("${shown.width}", shown.width < 2048)
    }
}
