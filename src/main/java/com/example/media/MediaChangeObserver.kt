/*
 * Collects the media URIs that the content resolver reports as changed, keyed by their string form
 * so that repeats collapse. Each change cancels the pending runnable on the retriever's handler
 * and posts a new one a second later. Only a quiet second lets the accumulated map reach
 * notifyChanges.
 */
package com.example.media

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.util.Log

internal class MediaChangeObserver(
    private val retriever: MediaStoreRetriever,
    handler: Handler
) : ContentObserver(handler) {
    val uriMap = mutableMapOf<String, Uri>()
    var debounceRunnable: Runnable? = null

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        if (uri == null) return
        Log.d(MediaStoreRetriever.TAG, "Media files changed1:$selfChange, $uri")

        uriMap[uri.toString()] = uri

        // debounce
        debounceRunnable?.let {
            retriever.handler.removeCallbacks(it)
        }
        debounceRunnable = Runnable { retriever.notifyChanges(uriMap) }
        retriever.handler.postDelayed(debounceRunnable!!, 1000)
    }
}
