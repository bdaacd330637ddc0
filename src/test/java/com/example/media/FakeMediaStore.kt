package com.example.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Test helper: the host's media store (authority "media") as one SQLite table, with change notifications. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (${FileColumns._ID} INTEGER PRIMARY KEY, ${FileColumns.DISPLAY_NAME} TEXT, " +
            "${FileColumns.MEDIA_TYPE} INTEGER, ${FileColumns.MIME_TYPE} TEXT, ${FileColumns.BUCKET_ID} INTEGER, " +
            "${FileColumns.BUCKET_DISPLAY_NAME} TEXT, ${FileColumns.DATE_TAKEN} INTEGER, ${FileColumns.DATE_ADDED} INTEGER, " +
            "${FileColumns.DATE_MODIFIED} INTEGER, ${FileColumns.WIDTH} INTEGER, ${FileColumns.HEIGHT} INTEGER, " +
            "${FileColumns.SIZE} INTEGER, ${FileColumns.DATA} TEXT, ${FileColumns.DURATION} INTEGER)")
        return true
    }

    private fun byId(uri: Uri) = uri.lastPathSegment!!.toLongOrNull()?.let { arrayOf(it.toString()) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = byId(uri)
        return if (id == null) db.query("files", projection, selection, args, null, null, sort)
        else db.query("files", projection, "_id=?", id, null, null, null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("files", null, values)
        return ContentUris.withAppendedId(uri, id).also { changed(values!!.getAsInteger(FileColumns.MEDIA_TYPE), id) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val type = getType(uri)?.let { if (it.startsWith("video/")) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE }
        return db.delete("files", "_id=?", byId(uri)).also { if (it > 0) changed(type!!, byId(uri)!![0].toLong()) }
    }

    private fun changed(type: Int, id: Long) = context!!.contentResolver.notifyChange(ContentUris.withAppendedId(
        if (type == FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null)

    private fun column(uri: Uri, name: String): String? =
        db.query("files", arrayOf(name), "_id=?", byId(uri), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun getType(uri: Uri): String? = column(uri, FileColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, FileColumns.DATA)!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Registers the store for this test and starts MediaManager afresh on this test's application. */
        @JvmStatic
        fun install() {
            Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
            MediaManager::class.java.getDeclaredField("mediaStore").apply { isAccessible = true }.set(null, null)
        }

        /** Adds one row for [file] (its size is the file's length) and returns its id. */
        @JvmStatic
        @JvmOverloads
        fun add(file: File, mime: String, taken: Long? = null, added: Long = 1_700_000_000L, bucket: String = "Camera"): String {
            val v = ContentValues()
            v.put(FileColumns.DISPLAY_NAME, file.name)
            v.put(FileColumns.MEDIA_TYPE, if (mime.startsWith("video/")) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
            v.put(FileColumns.MIME_TYPE, mime)
            v.put(FileColumns.BUCKET_ID, bucket.hashCode())
            v.put(FileColumns.BUCKET_DISPLAY_NAME, bucket)
            v.put(FileColumns.DATE_TAKEN, taken)
            v.put(FileColumns.DATE_ADDED, added)
            v.put(FileColumns.DATE_MODIFIED, added)
            v.put(FileColumns.SIZE, file.length())
            v.put(FileColumns.DATA, file.path)
            return RuntimeEnvironment.getApplication().contentResolver
                .insert(MediaStore.Files.getContentUri("external"), v)!!.lastPathSegment!!
        }
    }
}
