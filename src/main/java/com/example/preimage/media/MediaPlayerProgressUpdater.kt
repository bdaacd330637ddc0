/*
 * Polls a MediaPlayer's position on the main thread and hands it to one listener.
 * startUpdatingProgress posts a self-rescheduling runnable, and stopUpdatingProgress removes it
 * and clears the handler and runnable, so a stopped instance cannot start again.
 */
package com.example.preimage.media

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

class MediaPlayerProgressUpdater (private val mediaPlayer: MediaPlayer) {

    interface OnProgressUpdateListener {
        fun onUpdateProgress(progress: Int)
    }

    private var listener: MediaPlayerProgressUpdater.OnProgressUpdateListener? = null

    private var handler: Handler? = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = Runnable { updateProgress() }

    private var lastUpdateTime: Long = System.currentTimeMillis()


    // Reports the position at most every 100 ms and reschedules itself until stopped.
    private fun updateProgress() {
        val currentTime = System.currentTimeMillis()
        // Strict comparison: ticks arrive about 100 ms apart, so an elapsed time of exactly 100 ms
        // is skipped and reported on the next tick, about 200 ms after the last report.
        if (currentTime - lastUpdateTime > 100) {
            notifyProgress(mediaPlayer.currentPosition)
            lastUpdateTime = currentTime
        }
        runnable?.let { handler?.postDelayed(it, 100) }
    }

    fun startUpdatingProgress() {
        // The first tick runs right away, and only if playback has already begun.
        if (runnable != null && handler != null && mediaPlayer.isPlaying) {
            runnable?.let { handler?.post(it) }
        }
    }

    fun stopUpdatingProgress() {
        runnable?.let { handler?.removeCallbacks(it) }
        // Clearing these stops a tick already running from posting itself again.
        runnable = null
        handler = null
    }

    private fun notifyProgress(progress: Int){
        listener?.onUpdateProgress(progress)
    }

    fun setOnProgressUpdateListener(listener: OnProgressUpdateListener) {
        this.listener = listener
    }

}
