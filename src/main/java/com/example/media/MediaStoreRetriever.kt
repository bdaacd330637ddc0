/*
 * Reads the device's external MediaStore files collection and turns image and video rows into
 * string-keyed maps: album summaries, filtered photo lists, per-item metadata, thumbnails and
 * base64 originals. getPhotos and getAlbums build a SQL selection seeded with "1" so every filter
 * can start with AND. getPhotos binds list filters as "?" arguments, and toMediaMap converts each
 * row. Listeners share one lazily created MediaChangeObserver. It is registered when a listener is
 * added to an empty map and unregistered when a removal leaves the map empty. Debounced changes
 * come back through notifyChanges, which re-queries the changed ids with getPhotos and passes the
 * results to every listener.
 */
package com.example.media

import android.content.ContentUris
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log

import androidx.core.database.getIntOrNull
import androidx.core.database.getLongOrNull
import androidx.core.database.getStringOrNull

import java.io.IOException

class MediaStoreRetriever(
    private val context: Context
) : IMediaStore {

    companion object {
        const val TAG = "MediaStoreRetriever"
        /**
         * Projection for media query.
         */
        val PROJECTION: Array<String> = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DURATION
        )
    }

    /**
     * Backed by its own started HandlerThread. The observer is built with this handler and also
     * posts its debounce runnable here, so change callbacks, notifyChanges and the observer's URI
     * map all stay on this one thread.
     */
    val handler: Handler = Handler(HandlerThread("MediaStoreThread").apply { start() }.looper)
    /**
     * The emptiness of this map decides whether the observer is registered, while notifyChanges
     * iterates its values on the handler thread.
     */
    private val photoListeners = java.util.concurrent.ConcurrentHashMap<String, IMediaStore.PhotoListener>()
    /**
     * One instance is created on first registration and reused, because unregisterContentObserver
     * must receive the same object that was registered.
     */
    private val contentObserver by lazy { MediaChangeObserver(this, handler) }

    // Shared accumulation for albums from a cursor
    private fun accumulateAlbum(
        cursor: Cursor,
        albumMap: MutableMap<Long, MutableMap<String, String>>,
    ) {
        // Check file path
        val pathIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
        // Rows whose path contains an upload folder, in either of the two case spellings, are
        // dropped and count toward no album. toMediaMap rejects the same paths.
        val filePath = if (pathIdx != -1) cursor.getStringOrNull(pathIdx) else null
        if (filePath != null && (filePath.contains("/nas/upload/") ||
                    filePath.contains("/NAS/upload/"))
        ) return

        // Check file size
        val sizeIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
        // A row is skipped if it has no SIZE column, or if its size is null or zero. Rows skipped
        // here add nothing to count, imageCount or videoCount.
        if (sizeIdx == -1) return
        val size = cursor.getIntOrNull(sizeIdx) ?: 0
        if (size == 0) return

        // Extract fields
        val idIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val bucketIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
        val bucketNameIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val mediaTypeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)

        // getLong and getString on these columns can throw for bad rows. getAlbums wraps each call
        // in runCatching, so such a row is skipped while the loop continues.
        val bucketId = cursor.getLong(bucketIdIdx)
        val bucketName = cursor.getString(bucketNameIdx)
        val mediaType = cursor.getInt(mediaTypeIdx)

        // Upsert album info
        val album = albumMap[bucketId]
        // The first row seen for a bucket creates its entry, with all counts held as strings.
        // getAlbums reads rows newest first by DATE_ADDED, so firstId and firstVideoId end up
        // holding the newest image and newest video of the bucket.
        if (album == null) {
            val info = mutableMapOf<String, String>()
            info["name"] = bucketName
            info["id"] = bucketId.toString()
            info["count"] = "1"
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                info["imageCount"] = "1"
                info["videoCount"] = "0"
                info["firstId"] = cursor.getString(idIdx)
            } else {
                info["imageCount"] = "0"
                info["videoCount"] = "1"
                info["firstVideoId"] = cursor.getString(idIdx)
            }
            albumMap[bucketId] = info
        } else {
            // Counts are strings, so each increment parses the value and formats it again. For
            // example, "4" plus one image gives count "5" and imageCount one higher.
            album["count"] = (album["count"]?.toInt()!! + 1).toString()
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                album["imageCount"] = (album["imageCount"]?.toInt()!! + 1).toString()
                // A bucket whose first row was a video has no firstId yet, so the first image seen
                // later fills it in. The video branch below does the same for firstVideoId.
                if (album["firstId"].isNullOrEmpty()) {
                    album["firstId"] = cursor.getString(idIdx)
                }
            } else {
                album["videoCount"] = (album["videoCount"]?.toInt()!! + 1).toString()
                if (album["firstVideoId"].isNullOrEmpty()) {
                    album["firstVideoId"] = cursor.getString(idIdx)
                }
            }
        }
    }

    /**
     * Observers are registered before the duplicate check, and only when no listener exists yet. A
     * repeated key is logged and the earlier listener kept.
     */
    override fun addPhotoListener(key: String, listener: IMediaStore.PhotoListener) {
        if (photoListeners.isEmpty()) registerObservers()
        if (photoListeners.keys.contains(key)) {
            Log.w(TAG, "photo listener has key")
            return
        }
        photoListeners[key] = listener
    }

    /**
     * Appends each value's toString to args in order and returns one placeholder per value. For
     * example, [5, 9] adds "5" and "9" and returns "?, ?". Because args grows in append order, the
     * placeholders line up with the filters in the order getPhotos writes them.
     */
    private fun bindValues(values: List<*>, args: MutableList<String>): String {
        values.forEach { args.add(it.toString()) }
        return values.joinToString { "?" }
    }

    /**
     * A null or empty include list means every field; otherwise only the named keys are filled. A
     * missing optional column just leaves its key out. A missing _ID column throws, and so does a
     * missing SIZE column when size is wanted. Other throws: a null or zero size, and an
     * upload-folder path when uri is wanted. getPhotos catches each throw and drops that row.
     */
    private fun toMediaMap(cursor: Cursor, include: List<String>?): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
        val idStr = cursor.getString(idIndex)
        if (include.isNullOrEmpty() || include.contains("id")) map["id"] = idStr
        if (include.isNullOrEmpty() || include.contains("mimeType")) {
            cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE).takeIf { it != -1 }?.let {
                map["mimeType"] = cursor.getStringOrNull(it)
            }
        }
        if (include.isNullOrEmpty() || include.contains("name")) {
            cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME).takeIf { it != -1 }
                ?.let {
                    map["name"] = cursor.getStringOrNull(it)
                }
        }
        if (include.isNullOrEmpty() || include.contains("dateCreated")) {
            val dateTakenIndex =
                cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN)
            val dateAddedIndex =
                cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
            val taken = dateTakenIndex.takeIf { it != -1 }?.let { cursor.getLongOrNull(it) } ?: 0L
            val added = dateAddedIndex.takeIf { it != -1 }?.let { cursor.getLongOrNull(it) } ?: 0L
            // DATE_TAKEN is already in milliseconds but DATE_ADDED is in seconds, so the fallback
            // is scaled to keep both in milliseconds; e.g. taken 0,
            // added 1700000000 gives "1700000000000". If both are missing the value is "0".
            val dateCreatedMs = if (taken != 0L) taken else added * 1000L
            map["dateCreated"] = dateCreatedMs.toString()
        }

        if (include.isNullOrEmpty() || include.contains("dateModified")) {
            val dateModifiedIndex =
                cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
            dateModifiedIndex.takeIf { it != -1 }?.let {
                // DATE_MODIFIED is in seconds and is scaled to milliseconds, so 1700000000 becomes
                // "1700000000000". A null value gives "0".
                map["dateModified"] = ((cursor.getLongOrNull(it) ?: 0L) * 1000L).toString()
            }
        }
        if (include.isNullOrEmpty() || include.contains("width")) {
            cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH).takeIf { it != -1 }?.let {
                // Width and height are read as strings and stored without parsing; a null cell
                // stores null under the key.
                map["width"] = cursor.getStringOrNull(it)
            }
        }
        if (include.isNullOrEmpty() || include.contains("height")) {
            cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT).takeIf { it != -1 }?.let {
                map["height"] = cursor.getStringOrNull(it)
            }
        }
        if (include.isNullOrEmpty() || include.contains("size")) {
            val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val size = cursor.getIntOrNull(sizeIndex)
            // Zero or null size rejects the whole row rather than storing a value.
            if (size == null || size == 0) throw IllegalArgumentException("media size is null") else map["size"] =
                size.toString()
        }
        if (include.isNullOrEmpty() || include.contains("uri")) {
            val collectionUri =
                MediaStore.Files.getContentUri("external")
            // The item URI always points into the generic files collection, whatever the media
            // type, and is built from the row's _ID.
            val itemUri = ContentUris.withAppendedId(collectionUri, idStr.toLong())
            map["uri"] = itemUri.toString()
            // The raw path is stored under "data", or null if the cell is null. An upload-folder
            // path throws instead, which removes the row from getPhotos' result.
            cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA).takeIf { it != -1 }?.let {
                val path = cursor.getStringOrNull(it)
                if (path != null && (path.contains("/nas/upload/") || path.contains("/NAS/upload/"))) throw IllegalArgumentException(
                    "ignore nas/upload media"
                ) else map["data"] = path
            }
        }
        // Only video rows with a positive numeric DURATION get playableDuration. For example, "0"
        // or a non-numeric cell leaves the key absent.
        if (include.isNullOrEmpty() || include.contains("playableDuration")) {
            cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE).takeIf { it != -1 }
                ?.let {
                    val type = cursor.getIntOrNull(it)
                    if (type != null && (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == type)) {
                        cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION)
                            .takeIf { it != -1 }?.let {
                                cursor.getStringOrNull(it)?.toLongOrNull()?.let {
                                    if (it > 0) map["playableDuration"] = it.toString()
                                }
                            }
                    }
                }
        }
        return map
    }

    /**
     * With inJustDecodeBounds set, only the image header is read and no pixel memory is allocated;
     * the reported sizes are stored as strings. runCatching swallows decode errors, the outer
     * catch logs open failures, and finally closes the descriptor on every path.
     */
    private fun putImageDimensions(map: MutableMap<String, Any?>, uri: Uri) {
        var afd: AssetFileDescriptor? = null
        try {
            // resolve asset file descriptor
            afd = context.contentResolver.openAssetFileDescriptor(uri, "r")
            // extract metadata
            afd?.runCatching {
                val bitmapOptions = BitmapFactory.Options()
                bitmapOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFileDescriptor(
                    this.fileDescriptor,
                    null,
                    bitmapOptions
                )
                map["width"] = bitmapOptions.outWidth.toString()
                map["height"] = bitmapOptions.outHeight.toString()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "get image size error, $uri,$e")
        } finally {
            try {
                afd?.close()
            } catch (ex: IOException) {
            }
        }
    }

    /**
     * getLatLong fills the two-slot array with latitude then longitude and returns false when EXIF
     * holds no position; in that case nothing is stored. Any read error also leaves the map
     * unchanged.
     */
    private fun putExifLocation(map: MutableMap<String, Any?>, data: String) {
        try {
            val exifInterface = ExifInterface(data)
            val latLong = FloatArray(2)
            if (exifInterface.getLatLong(latLong)) {
                map["location"] = mapOf(
                    "latitude" to latLong[0].toString(),
                    "longitude" to latLong[1].toString()
                )
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Deletes ids one at a time from the files collection and counts calls that removed exactly
     * one row. Per-id failures are caught, and each attempt's Result is logged, success or
     * failure. Ids must parse as Long, since toLong runs outside runCatching and a bad id ends the
     * whole call with an exception.
     */
    override fun deletePhotos(idList: List<String>): Int {
        val contentResolver = context.contentResolver
        var result = 0
        for (id in idList) {
            val itemUri = ContentUris.withAppendedId(
                MediaStore.Files.getContentUri("external"), id.toLong()
            )
            runCatching {
                if (contentResolver.delete(itemUri, null, null) == 1) {
                    result++
                }
            }.also {
                Log.w(TAG, "delete photos $it")
            }
        }
        return result
    }

    /**
     * query works as a set of flags. LOCATION looks up the DATA path and reads EXIF from that
     * file, while DIMENSION decodes bounds through the content URI. Other entries are ignored.
     */
    private fun putImageMetadata(
        map: MutableMap<String, Any?>, uri: Uri, query: List<String>
    ) {
        if (query.contains("LOCATION")) {
            context.contentResolver.query(
                uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null
            )?.let {
                var data: String? = null
                // Only the first row is read, and the cursor is closed before the EXIF parse so it
                // is not held during file IO.
                if (it.moveToFirst()) {
                    val index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    data = it.getString(index)
                }
                it.close()

                data?.let { d -> putExifLocation(map, d) }
            }
        }
        if (query.contains("DIMENSION")) {
            putImageDimensions(map, uri)
        }
    }

    /**
     * Decodes the full image at its original size, returning null and printing the trace on any
     * failure.
     */
    private fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            @Suppress("DEPRECATION") MediaStore.Images.Media.getBitmap(
                context.contentResolver, uri
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Kind "3" maps to micro, "2" to full-screen, and anything else, including null, to mini. From
     * Android R, getKindSize turns the kind into a target size for loadThumbnail on the images
     * collection; earlier releases use the legacy getThumbnail by row id. On failure the error is
     * logged and the map stays empty.
     */
    private fun putImageThumbnail(map: MutableMap<String, Any?>, id: String, kindOption: String?) {
        try {
            val kind = when (kindOption) {
                "3" -> MediaStore.Images.Thumbnails.MICRO_KIND
                "2" -> MediaStore.Images.Thumbnails.FULL_SCREEN_KIND
                else -> MediaStore.Images.Thumbnails.MINI_KIND
            }
            val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id.toLong()
                )
                val sz = MediaStore.Images.Thumbnails.getKindSize(kind)
                context.contentResolver.loadThumbnail(uri, sz, null)
            } else {
                MediaStore.Images.Thumbnails.getThumbnail(
                    context.contentResolver, id.toLong(), kind, null
                )
            }
            if (thumbnail != null) {
                map["base64"] = MediaUtil.bitmapToBase64(thumbnail)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "get image thumbnail error,$e")
        }
    }

    /**
     * mediaType picks IMAGE, VIDEO or both. Any other value, including null, returns an empty list
     * without querying. Each row is folded by accumulateAlbum, and a row that throws is skipped. A
     * failing query returns whatever albums were gathered before the failure.
     */
    override fun getAlbums(mediaType: String?): List<Map<String, Any>> {
        val selectionBuilder = StringBuilder().apply {
            append("1")
            when (mediaType) {
                "IMAGE" -> append(" AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
                "VIDEO" -> append(" AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}")
                "ALL" -> append(
                    " AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO},${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE})"
                )

                else -> return listOf()
            }
        }

        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE
        )

        // Insertion order is kept, and rows arrive newest first, so albums come out ordered by
        // their newest item.
        val albumMap = linkedMapOf<Long, MutableMap<String, String>>()
        try {
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selectionBuilder.toString(),
                null,
                "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    kotlin.runCatching {
                        accumulateAlbum(cursor, albumMap)
                    }
                }
            }
        } catch (e: Throwable) {
        }

        Log.d(TAG, "getAlbums$albumMap.values")
        return albumMap.values.toList()
    }

    /**
     * Both types address the item through the files collection by id. Types other than IMAGE and
     * VIDEO return an empty map.
     */
    override fun getMetadata(
        mediaType: String, id: String, query: List<String>
    ): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val collectionUri =
            MediaStore.Files.getContentUri("external")
        val uri = ContentUris.withAppendedId(collectionUri, id.toLong())
        if (mediaType == "IMAGE") {
            putImageMetadata(result, uri, query)
        } else if (mediaType == "VIDEO") {
            putVideoMetadata(result, uri, query)
        }
        return result

    }

    /**
     * For an image, the full bitmap is encoded as base64. For a video, a representative frame is
     * encoded instead. Other types, or a failed load, return an empty map.
     */
    @Throws(IOException::class)
    override fun getOriginal(mediaType: String, id: String): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        val collectionUri =
            MediaStore.Files.getContentUri("external")
        val uri = ContentUris.withAppendedId(collectionUri, id.toLong())
        if (mediaType == "IMAGE") {
            val bitmap = loadBitmap(uri)
            if (bitmap != null) {
                result["base64"] = MediaUtil.bitmapToBase64(bitmap)
            }
        } else if (mediaType == "VIDEO") {
            // putVideoMetadata is reused with only COVER requested. The frame is removed from the
            // map, so the result holds only the base64 string and no Bitmap.
            putVideoMetadata(result, uri, arrayListOf("COVER"))
            result.remove("cover")?.let {
                if (it is Bitmap) result["base64"] =
                    MediaUtil.bitmapToBase64(it)
            }
        }
        return result
    }

    /**
     * Supported option keys are fromTime, toTime, ids, names, albumIds, albumNames and include.
     * Numeric time bounds are written directly into the SQL, while list filters go through
     * bindValues as bound arguments. Results are sorted newest first by DATE_ADDED, then
     * DATE_MODIFIED.
     */
    override fun getPhotos(
        mediaType: String?,
        option: Map<String, Any>?,
    ): MutableList<Map<String, Any?>> {
        Log.d(TAG, "getPhotos")
        val selectionArgs = mutableListOf<String>()
        val selectionBuilder = StringBuilder().apply {
            append("1")
            when (mediaType) {
                "IMAGE" -> append(" AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
                "VIDEO" -> append(" AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}")
                "ALL" -> append(" AND (${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO},${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}))")
                else -> return mutableListOf()
            }

            // fromTime is in milliseconds and compared directly with DATE_TAKEN; the bound is
            // exclusive. Rows without DATE_TAKEN fall back to DATE_ADDED in seconds. For example,
            // 1700000000500 becomes 1700000000. Zero, negative or non-numeric values add no
            // filter.
            option?.get("fromTime")?.toString()?.toLongOrNull()?.let {
                // DATE_TAKEN: ms
                if (it > 0) {
                    val fromTimeSec = it / 1000
                    // if DATE_TAKEN null, compare DATE_ADDED
                    append(" AND (${MediaStore.Files.FileColumns.DATE_TAKEN} > $it OR ( ${MediaStore.Files.FileColumns.DATE_TAKEN} IS NULL AND ${MediaStore.Files.FileColumns.DATE_ADDED}> $fromTimeSec ))")
                }
            }
            // The upper bound is inclusive, and it uses the same millisecond-to-second fallback as
            // fromTime.
            option?.get("toTime")?.toString()?.toLongOrNull()?.let {
                if (it > 0) {
                    val toTimeSec = it / 1000
                    append(" AND (${MediaStore.Files.FileColumns.DATE_TAKEN} <= $it OR ( ${MediaStore.Files.FileColumns.DATE_TAKEN} IS NULL AND ${MediaStore.Files.FileColumns.DATE_ADDED} <= $toTimeSec ))")
                }
            }
            // Values that are not lists are ignored for this and the three list filters below.
            option?.get("ids")?.let {
                if (it is List<*>) append(
                    " AND (${MediaStore.Files.FileColumns._ID} IN ("
                            + bindValues(it, selectionArgs)
                            + "))"
                )
            }
            option?.get("names")?.let {
                if (it is List<*>) append(
                    " AND (${MediaStore.Files.FileColumns.DISPLAY_NAME} IN ("
                            + bindValues(it, selectionArgs)
                            + "))"
                )
            }
            option?.get("albumIds")?.let {
                if (it is List<*>) append(
                    " AND (${MediaStore.Files.FileColumns.BUCKET_ID} IN ("
                            + bindValues(it, selectionArgs)
                            + "))"
                )
            }
            option?.get("albumNames")?.let {
                if (it is List<*>) append(
                    " AND (${MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME} IN ("
                            + bindValues(it, selectionArgs)
                            + "))"
                )
            }
        }
        val mediaList = mutableListOf<Map<String, Any?>>()
        try {
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                PROJECTION,
                selectionBuilder.toString(),
                selectionArgs.toTypedArray(),
                "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                val include = when (val t = option?.get("include")) {
                    null -> null
                    is List<*> -> t.map { it.toString() }
                    else -> listOf()
                }
                Log.w(TAG, "include=>$include")
                // Rows that make toMediaMap throw are dropped, and the remaining rows are still
                // collected.
                while (cursor.moveToNext()) {
                    kotlin.runCatching {
                        val media = toMediaMap(cursor, include)
                        mediaList.add(media)
                    }
                }
            }
        } catch (e: Throwable) {
        }
        Log.d(TAG, "getPhotos mediaList:$mediaList")
        return mediaList
    }

    /**
     * The "kind" option is passed on as a string, with the same mapping for both types. An unknown
     * type returns an empty map.
     */
    override fun getThumbnail(
        mediaType: String?,
        id: String,
        option: Map<String, Any?>?
    ): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        when (mediaType) {
            "IMAGE" -> putImageThumbnail(
                result, id, option?.get("kind")?.toString()
            )

            "VIDEO" -> putVideoThumbnail(
                result, id, option?.get("kind")?.toString()
            )
        }
        return result
    }

    /**
     * MediaMetadataRetriever reads the opened descriptor, and fields are added per query flag.
     * DURATION, width and height are raw strings, while COVER stores a Bitmap under "cover".
     * Errors after setDataSource are swallowed by runCatching. Open failures are logged, and
     * finally closes the descriptor.
     */
    private fun putVideoMetadata(
        metadata: MutableMap<String, Any?>, uri: Uri, query: List<String>
    ) {
        var afd: AssetFileDescriptor? = null
        try {
            afd = context.contentResolver.openAssetFileDescriptor(uri, "r")
            val retriever =
                MediaMetadataRetriever()
            afd?.runCatching {
                retriever.setDataSource(this.fileDescriptor)
                if (query.contains("DURATION")) {
                    retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION
                    )?.let {
                        metadata["playableDuration"] = it
                    }
                }
                if (query.contains("DIMENSION")) {
                    val w = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                    )
                    val h = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                    )
                    // Width and height are stored only as a pair, so a video reporting just one of
                    // them gets neither.
                    if (w != null && h != null) {
                        metadata["width"] = w
                        metadata["height"] = h
                    }

                }
                if (query.contains("LOCATION")) {// "-15.4213+048.4133+001.580/"
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)?.let { location ->
                        val split = location.replace("/", "").split(Regex("(?=[+-])"))
                        if (split.size > 2) {
                            metadata["location"] = mapOf(
                                "latitude" to split[1], "longitude" to split[2]
                            )
                        }
                    }
                }
                if (query.contains("COVER")) {
                    // A negative time lets the retriever return any frame it considers
                    // representative, rather than one at a fixed position.
                    retriever.getFrameAtTime(-1)?.let {
                        metadata["cover"] = it // bitmap
                    }
                }

            }
            retriever.release()
        } catch (e: Throwable) {
            Log.w(TAG, "get video location error, $uri,$e")
        } finally {
            try {
                afd?.close()
            } catch (ex: IOException) {
            }
        }
    }

    /**
     * Kinds and API branches match putImageThumbnail, but this uses the video collection and video
     * thumbnail kinds.
     */
    private fun putVideoThumbnail(
        map: MutableMap<String, Any?>, id: String, kindOption: String?
    ) {
        try {
            val kind = when (kindOption) {
                "3" -> MediaStore.Video.Thumbnails.MICRO_KIND
                "2" -> MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
                else -> MediaStore.Video.Thumbnails.MINI_KIND
            }
            val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val uri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id.toLong()
                )
                val sz = MediaStore.Video.Thumbnails.getKindSize(kind)
                context.contentResolver.loadThumbnail(uri, sz, null)
            } else {
                // noinspection deprecation
                MediaStore.Video.Thumbnails.getThumbnail(
                    context.contentResolver, id.toLong(), kind, null
                )
            }
            if (thumbnail != null) {
                map["base64"] = MediaUtil.bitmapToBase64(thumbnail)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "get video thumbnail error,$e")
        }
    }


    override fun save2Album() {
        TODO("Not yet implemented")
    }

    /**
     * Both image and video collections are watched with descendants, so per-item URIs reach the
     * single observer.
     */
    private fun registerObservers() {
        context.contentResolver.apply {
            registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver
            )
            registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver
            )
        }
    }

    /**
     * Runs on the handler after the debounce. The shared map is copied and cleared first, so
     * changes arriving during the query start a new batch. Each URI's last segment is taken as the
     * id. For example, ".../media/42" gives "42", while a collection URI ending in "media" matches
     * no row. Ids without a matching row map to null. Any error ends the call silently.
     */
    fun notifyChanges(uriMap: MutableMap<String, Uri>) {
        kotlin.runCatching {

            val changedSet = uriMap.values.toList()
            uriMap.clear()
            val changedIdList = changedSet.mapNotNull { it.lastPathSegment }
            Log.d(TAG, "Media files changed2:$changedIdList")
            val photos = getPhotos("ALL", mutableMapOf("ids" to changedIdList))
            val changes = mutableMapOf<String, Map<String, Any?>?>()
            for (id in changedIdList) {
                changes[id] = photos.find { id == it["id"] }
            }

            for (listener in photoListeners.values) {
                listener.onChange(changes)
            }
        }

    }

    /**
     * Unregistering happens whenever the map is empty after the removal, even if the key was not
     * present.
     */
    override fun removePhotoListener(key: String) {
        photoListeners.remove(key)
        if (photoListeners.isEmpty()) unregisterObservers()
    }

    private fun unregisterObservers() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

}
