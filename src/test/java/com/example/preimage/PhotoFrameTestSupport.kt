package com.example.preimage

import android.graphics.Bitmap
import android.os.Environment
import com.example.media.FakeMediaStore
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Test helper: a fresh photo frame state, files in Download/nas/upload/, and the main looper run in small steps. */
object PhotoFrameTestSupport {
    val nasDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "nas/upload")

    fun reset() {
        FakeMediaStore.install()
        globalData.dataPhotos = emptyList(); globalData.showPhotosIndex = 0; globalData.dataSource = "nas"
        globalData.clickImageItem = false; globalData.nasDataImageMap.clear()
        // frames only when the clock moves, so the endless slideshow does not spin inside idle()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** Writes small PNG photos (any image name) and short video stand-ins (any other name). */
    fun files(dir: File, vararg names: String): List<File> = names.map { n ->
        File(dir, n).apply {
            parentFile!!.mkdirs()
            if (n.endsWith(".mp4")) writeBytes(ByteArray(64))
            else outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    fun run(ms: Long) = repeat((ms / 50).toInt()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
}
