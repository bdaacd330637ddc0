/*
 * Groups the image view, texture view and media player for one photo or video item. It can tear
 * the player down and picks which view to present from isVideo.
 */
package com.example.preimage

import android.media.MediaPlayer
import android.view.TextureView
import android.view.View
import android.widget.ImageView

class SurfaceController(
    var imageView: ImageView?,
    var textureView: TextureView?,
    var mediaPlayer: MediaPlayer?,
    var imageOrVideo: Map<String, Any>?,
    var isVideo: Boolean = false
) {
    var played: Boolean = false

    fun releasePlayer() {
        this.mediaPlayer?.stop()
        this.mediaPlayer?.release()
        this.mediaPlayer = null
        this.textureView?.visibility = View.INVISIBLE
    }

    /**
     * Both views are made fully transparent in either branch; only the returned view differs.
     */
    fun showHideBox(): View? {
        if (this.isVideo) {
            this.imageView?.alpha = 0F
            this.textureView?.alpha = 0F
            return this.textureView
        } else {
            this.textureView?.alpha = 0F
            this.imageView?.alpha = 0F
            return this.imageView
        }
    }
}
