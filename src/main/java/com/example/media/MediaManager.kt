/*
 * Provides a process-wide IMediaStore that forwards every call unchanged to one
 * MediaStoreRetriever. init must run before any other method, because calling one earlier reads
 * the unset lateinit field and throws UninitializedPropertyAccessException.
 */
package com.example.media

import android.annotation.SuppressLint
import android.content.Context
import java.io.IOException

object MediaManager : IMediaStore {

    /**
     * Later calls keep the first instance. The application context is stored so the singleton does
     * not hold an Activity.
     */
    fun init(context: Context) {
        if (!::mediaStore.isInitialized) {
            mediaStore = MediaStoreRetriever(context.applicationContext)
        }
    }

    /**
     * Assigned only by init and never reset.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var mediaStore: MediaStoreRetriever

    override fun getAlbums(mediaType: String?): List<Map<String, Any?>> {
        return mediaStore.getAlbums(mediaType)
    }

    override fun getPhotos(mediaType: String?, option: Map<String, Any>?): MutableList<Map<String, Any?>> {
        return mediaStore.getPhotos(mediaType,option)
    }

    override fun getThumbnail(mediaType: String?,id: String, option: Map<String, Any?>?): Map<String,Any?> {
        return mediaStore.getThumbnail(mediaType, id, option)
    }

    override fun getMetadata(mediaType: String,id: String, query: List<String>): Map<String,Any?> {
        return mediaStore.getMetadata(mediaType,id, query)
    }

    /**
     * An IOException from the retriever reaches the caller unchanged.
     */
    @Throws(IOException::class)
    override fun getOriginal(mediaType: String,id: String): Map<String,Any?> {
        return mediaStore.getOriginal(mediaType,id)
    }

    override fun save2Album() {
        mediaStore.save2Album()
    }

    override fun deletePhotos(idList: List<String>): Int {
        return mediaStore.deletePhotos(idList)
    }

    /**
     * Registration and removal by key are both handled by the retriever.
     */
    override fun addPhotoListener(key: String, listener: IMediaStore.PhotoListener) {
        mediaStore.addPhotoListener(key,listener)
    }

    override fun removePhotoListener(key: String) {
        mediaStore.removePhotoListener(key)
    }

}
